/*
 * Sends one form-encoded POST to the URL given at construction and returns the reply body as a
 * string. Callers add parameters with setParams before the load runs. A null key or value is
 * dropped, and a repeated key keeps its last value. loadInBackground attaches any cookies stored
 * for the URL through CookieMaster and writes the parameters as the body. It returns the UTF-8
 * decoded body on HTTP 200, "ResponseCode:" plus the status on any other code, and "error" when an
 * IOException is thrown.
 */
package com.galdevik.library;

import android.content.Context;

import com.galdevik.library.Options.AsyncTaskLoaderEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * ApiLoader
 */
public class ApiLoader extends AsyncTaskLoaderEx<String> {
		private String mUrl					= null;					// API接続先パス
		/**
		 * Stays null until the first accepted setParams call; while null, the request is sent with
		 * an empty body.
		 */
		private Map<String,String> mParams	= null;					// API接続用の引数
		
		
		//	+--------------------------------------------------------------------
		//	| コンストラクタ
		//	+--------------------------------------------------------------------
		public ApiLoader( Context context , String url ){
				super( context );
				
				// 接続先パス
				this.mUrl		= url;
				
				// パラメーター
				this.mParams	= null;
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 引数を設定 ( 文字列型 )
		//	+--------------------------------------------------------------------
		public void setParams(String key , String val){
				// Both guards drop the pair silently, so a null value can never reach
				// URLEncoder.encode in loadInBackground.
				if( key == null ){
						return;
				}
				
				if( val == null ){
						return;
				}
				
				// 引数コンテナが未作成
				if( this.mParams == null ){
						// Created on demand, so a loader that never receives parameters keeps
						// mParams null.
						this.mParams = new HashMap<>();
				}
				
				// 引数を保持
				this.mParams.put( key , val );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 引数を設定 ( Map型 )
		//	+--------------------------------------------------------------------
		public void setParams(Map<String,String> params){
				if( params == null ){
						return;
				}
				
				// Each entry goes through the single-pair overload, so the same null filtering and
				// last-write-wins rule apply to maps.
				for( Map.Entry<String, String> param : params.entrySet() ){
						this.setParams( param.getKey() , param.getValue() );
				}
		}
		
		
		//	+--------------------------------------------------------------------
		//	| ロード処理
		//	+--------------------------------------------------------------------
		@Override
		public String loadInBackground() {
				String response;
				
				try {
						// A malformed URL throws MalformedURLException, which is an IOException,
						// so it ends in the "error" result below.
						URL url						= new URL( this.mUrl );
						HttpURLConnection conn		= (HttpURLConnection) url.openConnection();
						conn.setRequestMethod( "POST" );		// 接続方式を設定
						// Output must be enabled before getOutputStream can be used to write the
						// request body.
						conn.setDoOutput( true );					// 出力の設定
						conn.setDoInput( true );					// 入力の設定
						conn.setUseCaches( false );				// キャッシュの使用の有無
						
						/*
						 * Cookieの設定
						 */
						CookieMaster.share( this.mUrl  , conn );
						
						/*
						 * リクエストボディの作成
						 */
						String request_body	= "";
						// The body is key=value pairs joined by "&", in the map's iteration order.
						// Keys and values are URL-encoded: devices[0]=X and app_name=Y give
						// "devices%5B0%5D=X&app_name=Y" or the reverse.
						if( this.mParams != null ){
								for( Map.Entry<String, String> param : this.mParams.entrySet() ){
										if( request_body != "" ){
												request_body += "&";
										}
										request_body += URLEncoder.encode( param.getKey() , "UTF-8" ) + "=" + URLEncoder.encode( param.getValue() , "UTF-8" );
								}
						}
						// Closing the stream here finishes the body before the response is read.
						// Because getOutputStream has already opened the connection, the later
						// connect() has no further effect.
						try( OutputStream os = conn.getOutputStream() ){		// リクエストボディへの書き込み
								// The encoded body holds only ASCII characters, so the platform
								// charset used by getBytes() gives the same bytes as UTF-8.
								os.write( request_body.getBytes() );
						}
						
						// URL接続を確立
						conn.connect();
						
						// レスポンスコードを取得
						if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ){
								// 成功
								InputStream is		= conn.getInputStream();
								int caret;
								ArrayList<Byte> rcv = new ArrayList<>();
								// The reply length is not known in advance, so bytes are collected
								// one at a time in a growable list until read() reports end of
								// stream.
								while( ( caret = (byte)is.read() ) != -1 ){
										rcv.add( (byte) caret );
								}
								is.close();
								
								// Byte型のリストをByte型の配列に移行
								byte[] response_byte		= new byte[ rcv.size() ];
								// Unboxes the collected bytes into a plain array so they can be
								// decoded as one string.
								for( int i = 0 , len = rcv.size() ; i < len ; i++ ){
										response_byte[i] = rcv.get(i);
								}
								
								// For example, a body of "match" comes back here as the string
								// "match", which BleScanner compares against.
								response = new String( response_byte , "UTF-8" );
						}else{
								// 失敗
								response = "ResponseCode:"+ String.valueOf( conn.getResponseCode() );
						}
						conn.disconnect();
				} catch (IOException e) {
						// Any network or I/O failure, such as an unreachable host, is reported as
						// the plain string "error" rather than as an exception.
						response = "error";
				}
				
				return response;
		}
}
