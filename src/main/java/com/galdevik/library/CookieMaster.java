/*
 * Gives HTTP code access to the WebView cookie store. A single static CookieManager is fetched on
 * first use with cookie acceptance turned on. share copies the cookies stored for a URL into a
 * connection's Cookie header, which is how ApiLoader sends them. set stores a cookie string for a
 * URL. get parses the stored string into a name-to-value map, and unlike the other two it needs an
 * instance.
 */
package com.galdevik.library;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

/*
 * Cookie管理クラス
 */
public class CookieMaster {
		/**
		 * Cached after the first getCookieManager call and shared by every caller in the process.
		 */
		private static CookieManager cookie_manager = null;	// Cookie管理者
		
		//	+--------------------------------------------------------------------
		//	| Cookie管理者を取得
		//	+--------------------------------------------------------------------
		private static final CookieManager getCookieManager(){
				// The first call fetches the process-wide instance and enables cookie acceptance;
				// later calls reuse the cached instance.
				if( cookie_manager == null ){
						cookie_manager	= CookieManager.getInstance();
						cookie_manager.setAcceptCookie( true );
				}
				return cookie_manager;
		}
		
		
		//	+--------------------------------------------------------------------
		//	| Cookieをgetする
		//	+--------------------------------------------------------------------
		public HashMap<String,String> get( String url ){
				String cookiestr = CookieMaster.getCookieManager().getCookie( url );
				
				// Cookie文字列をHashMapに差し替え
				HashMap<String,String> cookies = new HashMap<>();
				// A stored "a=1; b=2=3; c=" becomes {a=1, b=2=3, c=}. With no cookies for the URL,
				// the map is empty.
				if( cookiestr != null ){
						for( String cookie_param : cookiestr.split( ";" ) ){
								// A limit of 2 splits only at the first "=", so any further "="
								// stays in the value.
								String[] cookie_parts = cookie_param.trim().split("=", 2);
								cookie_parts[0] = cookie_parts[0].trim();
								cookie_parts[1] = cookie_parts[1].trim();
								cookies.put( cookie_parts[0] , cookie_parts[1] );
						}
				}
				
				return cookies;
		}
		
		
		//	+--------------------------------------------------------------------
		//	| Cookieを共有する
		//	+--------------------------------------------------------------------
		public static void share( String url , HttpURLConnection conn ){
				String cookiestr = CookieMaster.getCookieManager().getCookie( url );
				
				// Cookieが存在するかの確認
				if( cookiestr != null ){
						// The stored string, such as "a=1; b=2", is sent as-is in one header; with
						// no stored cookies, no header is added.
						conn.addRequestProperty( "Cookie", cookiestr );
				}
		}
		
		
		//	+--------------------------------------------------------------------
		//	| Cookieを保存する
		//	+--------------------------------------------------------------------
		public static void set( String url , String key_vals ){
				// The string is handed to CookieManager unchanged, so it must already be in cookie
				// header form, such as "name=value".
				CookieMaster.getCookieManager().setCookie( url , key_vals );
		}
}
