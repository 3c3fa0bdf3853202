/*
 * Wraps a WebView, sets it up for the site, and passes its navigation, error and file-chooser
 * events to one WVMasterCallbacks listener. now_url holds the last URL the page was allowed to
 * load. A load error replaces the page with a bundled error page, and navigating from that page
 * reloads now_url. A file chooser request stays pending in input_receiver or input_receivers until
 * the host calls inputReceiver with the picked Uri. loadUrl sets is_loading, and it is cleared
 * when a page finishes.
 */
package com.galdevik.base;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/**
 * WebViewのラッパー
 *
 * 　URLの遷移、エラーページ、ファイル選択をまとめて扱う。
 */
public class WebViewMaster {
	//フィールド変数
	private boolean is_loading = false;
	private WebView web_view = null;
	/**
	 * The last URL that no callback took over; reload and the error page's retry both load it.
	 */
	private String now_url = Constants.START_PAGE;
	private WVMasterCallbacks callbacks =null;
	/**
	 * Pending file chooser callbacks, one style for versions before Lollipop and one for Lollipop
	 * on; a new request first answers the old one with null, and inputReceiver clears the callback
	 * after answering it.
	 */
	private ValueCallback<Uri> input_receiver = null;
	private ValueCallback<Uri[]> input_receivers = null;

	//定数
	private final String ERROR_URL = "file:///android_asset/error.html";

	//コンストラクタ
	public WebViewMaster(WebView web_view, WVMasterCallbacks callbacks) {
		this.web_view = web_view;
		this.callbacks = callbacks;
		//独自WebViewClientのセット
		this.web_view.setWebViewClient(new WebViewClientEx());
		this.web_view.setWebChromeClient(new WebChromeClientEx());
		//描画キャッシュ無効化
		this.web_view.setDrawingCacheEnabled(false);
		//設定に応じてWeb Inspectorを有効化
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of page content follows Constants.WEB_VIEW_DEBUG; this static call
			// applies to every WebView in the app.
			WebView.setWebContentsDebuggingEnabled(Constants.WEB_VIEW_DEBUG);
		}
		//Webビューの設定
		WebSettings web_settings = this.web_view.getSettings();
		web_settings.setJavaScriptEnabled(true);
		//LocalStorageを使うprojectのサポート
		web_settings.setDomStorageEnabled(true);
		//hrefのリンク先をtarget=_blank扱いでサポートするのに必要
		web_settings.setSupportMultipleWindows(true);
		//ピンチイン・ピンチアウトのWebサポート
		web_settings.setBuiltInZoomControls(true);
	}

	//デストラクタ
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs when the wrapper is finalized: it stops loading, clears the clients so they no
		// longer call into this object, then destroys the view.
		if(web_view != null) {
			try {
				web_view.stopLoading();
			} catch (Exception e) {/* nop */}
			web_view.setWebViewClient(null);
			web_view.setWebChromeClient(null);
			web_view.setOnLongClickListener(null);
			web_view.destroy();
			web_view = null;
		}
	}


	//アクセサ
	public WebView self() {
		return web_view;
	}


	//パブリックメソッド
	public final boolean isLoading() {
		return is_loading;
	}
	public final void loadUrl(String url) {
		// Marks the view as loading at once, before onPageStarted fires; onPageFinished clears the
		// flag.
		is_loading = true;
		web_view.loadUrl(url);
	}
	public final void reload() {
		loadUrl(now_url);
	}
	public final void pauseTimers() {
		if(web_view == null) return;
		web_view.pauseTimers();
	}
	public final void resumeTimers() {
		if(web_view == null) return;
		web_view.resumeTimers();
	}
	public final boolean canGoBack() {
		if(web_view == null) return false;
		return web_view.canGoBack();
	}
	public final void goBack() {
		if(web_view == null) return;
		web_view.goBack();
	}
	public final boolean inputReceiver(Uri uri) {
		// Delivers the picked Uri to whichever callback style is pending, wrapping it in a
		// one-element array for the newer style; null reports a cancel. Returns false if nothing
		// was waiting, and clears the callback so it is answered only once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(input_receivers == null) return false;
			if(uri != null) {
				input_receivers.onReceiveValue(new Uri[]{uri});
			} else {
				input_receivers.onReceiveValue(null);
			}
			input_receivers = null;
		} else {
			if(input_receiver == null) return false;
			input_receiver.onReceiveValue(uri);
			input_receiver = null;
		}
		return true;
	}

	//コールバック
	public interface WVMasterCallbacks {
		void loadStart();
		void loadEnd(@NonNull String url);
		void createWindow(@NonNull String url);
		boolean shouldOverrideUrlLoading(@NonNull String url);
		void fileUpload();
	}

	private class WebViewClientEx extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(callbacks != null) {
				callbacks.loadStart();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			is_loading = false;

			if(callbacks != null) {
				callbacks.loadEnd(url);
			}
		}

		//エラーハンドラ
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback: any failure replaces the page with the bundled error page.
			loadUrl(ERROR_URL);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Only main-frame failures show the error page; a failing image or script inside a
				// working page leaves that page in place.
				if(request.isForMainFrame()) {
					loadUrl(ERROR_URL);
				}
			} else {
				loadUrl(ERROR_URL);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// An SSL problem is treated like a load error, and the error page is shown in place of
			// the page.
			loadUrl(ERROR_URL);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both overloads share shouldOverrideUrlLoadingProc; when it declines, the default
			// behaviour lets the WebView load the URL.
			boolean result = shouldOverrideUrlLoadingProc(url);
			if(result) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean result = shouldOverrideUrlLoadingProc(request.getUrl().toString());
			if(result){
				return true;
			}
			return super.shouldOverrideUrlLoading(view, request);
		}//shouldOverrideUrlLoading

		//共通処理
		private boolean shouldOverrideUrlLoadingProc(String url) {
			// Only URLs that reach the WebView update now_url, so neither the error page nor a URL
			// consumed by the host, such as a download link, ever becomes the retry target.
			boolean result = false;
			//エラーページが飛んできたら、now_urlをロードしなおす
			if(url.indexOf(ERROR_URL) == 0) {
				loadUrl(now_url);
				result = true;
			} else {
				//コールバック
				if(callbacks != null) {
					if(callbacks.shouldOverrideUrlLoading(url) == true) {
						result = true;
					}
				}
				if(result == false) {
					//最後まで他に拾われなかったURLなら、直近URLとする
					now_url = url;
				}
			}//if
			return result;
		}
	}//web_view_client_class

	private class WebChromeClientEx extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The link's URL is read from the focused node's href, through a message that
			// requestFocusNodeHref fills in.
			Message href = view.getHandler().obtainMessage();
			view.requestFocusNodeHref(href);
			String url = href.getData().getString("url");
			view.stopLoading();
			//callback
			callbacks.createWindow(url);
			// Returning false creates no new window; the URL has already been passed to
			// createWindow.
			return false;
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			// A request that is still pending is answered with null first, so it is not left
			// waiting when a new chooser opens.
			if(input_receiver != null) {
				input_receiver.onReceiveValue(null);
			}
			input_receiver = uploadMsg;
			//コールバック
			if(callbacks != null) {
				callbacks.fileUpload();
			}
		}

		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			super.onShowFileChooser(view, filePathCallback, fileChooserParams);
			if(input_receivers != null) {
				input_receivers.onReceiveValue(null);
			}
			input_receivers = filePathCallback;
			//コールバック
			if(callbacks != null) {
				callbacks.fileUpload();
			}
			// Returning true means the app will answer filePathCallback later, through
			// inputReceiver.
			return true;
		}
	}

};//WebViewMaster
