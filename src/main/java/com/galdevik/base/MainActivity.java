/*
 * Hosts one WebView that shows the site under the configured root URL and links the page to native
 * features: file download, camera or file upload, BLE scanning with a sound cue, and runtime
 * permission prompts. WebViewMaster reports page loads and link navigations through
 * web_view_callbacks, which decides for each URL whether to download it, start a scan, open
 * another app or let the page load. The progress dialog is timed against the launcher image effect
 * through is_progressing. onCreate must fill Constants.ROOT_URL and START_PAGE before
 * WebViewMaster is built. fileUpload and onActivityResult share input_file.
 */
package com.galdevik.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galdevik.library.BleScanner;
import com.galdevik.library.FileDownloader;
import com.galdevik.library.SoundPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * メイン アクティビティ
 */
public class MainActivity extends AppCompatActivity {
	//フィールド変数
	private boolean is_progressing = false;
	private ProgressDialog progress_dlg = null;
	private LauncherImg launcher_img = null;
	private SoundPlayer sound_player = null;
	private BleScanner ble_scanner = null;
	private FileDownloader file_downloader = null;
	private WebViewMaster wv_master = null;
	private FcmTokenRefresh fcm_token_refresh = null;
	/**
	 * Back-press exit state: finish_timeout clears is_finish_before, so a second back press ends
	 * the app only while the flag is still set.
	 */
	private Handler finish_handler = null;
	private Runnable finish_timeout = null;
	private boolean is_finish_before = false;
	/**
	 * MediaStore row created by fileUpload for the camera to write into; onActivityResult reads it
	 * and may delete it.
	 */
	private Uri input_file = null;
	/**
	 * Permissions in the order they were passed to the system; onRequestPermissionsResult finds
	 * each result by its index in this list.
	 */
	private ArrayList<String> permission_request = new ArrayList<>();

	//オーバーライドメソッド:Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//定数へ値を割り当て
		Constants.ROOT_URL = getResources().getString(R.string.root_url);
		// Must run before WebViewMaster is constructed, because its now_url field takes START_PAGE
		// at construction and reload loads it.
		Constants.START_PAGE = Constants.ROOT_URL + Constants.START_PATH;

		//ランチャーイメージ
		launcher_img = new LauncherImg(this, new LauncherImg.LauncherImgCallbacks() {
			@Override
			public void effectEnd() {
				// The dialog is held back while the launcher effect runs; if a page load began in
				// the meantime, the dialog is shown here once the effect ends.
				if(is_progressing) {
					progress_dlg.show();
				}
			}
		});

		//ダイアログ
		progress_dlg = new ProgressDialog(this);
		progress_dlg.setMessage("Now Loading...");

		//サウンドプレイヤー
		sound_player = new SoundPlayer(this, 3);
		sound_player.load("BLE", "ble_sound.mp3");

		//BLEスキャナー
		ble_scanner = new BleScanner(this, "HORENSO", "http://service.example/ble_checker/", scanCallbacks);

		//ファイルダウンローダー
		file_downloader = new FileDownloader(this, new FileDownloader.Callbacks() {
			@Override
			public void permissionDenid() {
				Toast.makeText(MainActivity.this, "ダウンロードを開始するには、ストレージのアクセス権限を許可してください。", Toast.LENGTH_SHORT).show();
				// Opens this app's system settings page so the user can grant storage access
				// there.
				String pack_name = "package:" + getPackageName();
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pack_name));
				startActivity(intent);
			}

			@Override
			public void success() {
				Toast.makeText(MainActivity.this, "ダウンロード完了", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void failed() {
				Toast.makeText(MainActivity.this, "ダウンロードに失敗しました", Toast.LENGTH_SHORT).show();
			}
		});

		//Webビュー
		WebView wv = findViewById(R.id.main_wv);
		// Lets a long press on the WebView reach onCreateContextMenu.
		registerForContextMenu(wv);
		wv_master = new WebViewMaster(wv, web_view_callbacks);
		// Loads START_PAGE, which is the wrapper's starting value for the last URL.
		wv_master.reload();

		//FCMトークンを発行・更新する
		fcm_token_refresh = new FcmTokenRefresh(this);
		fcm_token_refresh.start();

		//アプリ終了処理
		finish_handler = new Handler();
		finish_timeout = new Runnable() {
			@Override
			public void run() {
				is_finish_before = false;
			}
		};

		//パーミッションをリクエスト
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions();
		}
	}//onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs only when isFinishing reports that the activity is ending; the pending exit
		// timeout is removed so it does not run afterwards.
		if(isFinishing()) {
			//解放処理
			wv_master = null;
			ble_scanner = null;
			sound_player = null;
			if(progress_dlg != null) {
				progress_dlg.dismiss();
				progress_dlg = null;
			}
			if(finish_handler != null) {
				if(finish_timeout != null) {
					finish_handler.removeCallbacks(finish_timeout);
				}
			}
			finish_handler = null;
			finish_timeout = null;
		}
	}//onDestroy

	@TargetApi(Build.VERSION_CODES.M)
	private boolean requestPermissions() {
		//許可が無ければ申請する
		int permission_code = 0x0;
		// Adds each permission not yet granted to the list and ORs its flag into the code. With
		// both missing, the list is location then storage, and the code carries both flags.
		if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permission_request.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permission_code |= Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;
		}
		if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permission_request.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permission_code |= Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
		}
		// Returns false when a prompt was shown and true when everything was already granted.
		if(permission_code > 0) {
			requestPermissions(permission_request.toArray(new String[]{}), permission_code);
			return false;
		}

		return true;
	}//requestPermissions

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
		// Each bit of the request code says which permission was asked. Its result is found by the
		// permission's position in permission_request, in the order it was passed to
		// requestPermissions. An interrupted request delivers empty arrays and counts as cancelled.
		if(grant_results.length == 0) return;
		if((request_code & Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) > 0) {
			if(grant_results[permission_request.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "位置情報は出退勤ボタンを押す際に必要になります。", Toast.LENGTH_SHORT).show();
			}
		}
		if((request_code & Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) > 0) {
			if(grant_results[permission_request.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "ストレージのアクセス権限は、ファイルをダウンロードする際に必要になります。", Toast.LENGTH_SHORT).show();
			}
		}
	}//onRequestPermissionsResult

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that onResume, which runs next, reads its URL and not the URL
		// of the intent that started the activity.
		setIntent(intent);
	}//onNewIntent

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}//onConfigurationChanged

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if(intent != null) {
			String move_url = "";
			// A VIEW intent carries the target in the data URI's url query parameter; any other
			// intent carries it in a url extra. Either may be null.
			if(Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				if(uri != null) {
					move_url = uri.getQueryParameter("url");
				}
			} else {
				move_url = intent.getStringExtra("url");
			}
			// Only URLs under the root site are loaded; any other URL is dropped.
			if(move_url != null && isRootUrl(move_url)) {
				wv_master.loadUrl(move_url);
			}
			// Clears the intent so the same URL is not loaded again on the next resume.
			setIntent(null);
		}
		if(wv_master != null) {
			wv_master.resumeTimers();
		}
	}//onResume

	private boolean isRootUrl(String url) {
		Uri target = Uri.parse(url);
		Uri root = Uri.parse(Constants.ROOT_URL);
		return url.startsWith(Constants.ROOT_URL)
			&& root.getScheme() != null && root.getScheme().equalsIgnoreCase(target.getScheme())
			&& root.getHost() != null && root.getHost().equalsIgnoreCase(target.getHost())
			&& root.getPort() == target.getPort();
	}//isRootUrl

	@Override
	protected void onPause() {
		// shouldOverrideUrlLoading sets FcmServiceListener.can_receive to false while a chat talk
		// page is open; it is set back to true here whenever the activity leaves the foreground.
		if(!FcmServiceListener.can_receive) {
			FcmServiceListener.can_receive = true;
		}
		super.onPause();
		if(wv_master != null) {
			wv_master.pauseTimers();
		}
	}//onPause

	@Override
	public void onBackPressed() {
		// WebView history is used first; the double-press exit applies only when there is no page
		// to go back to.
		if(wv_master != null && wv_master.canGoBack()) {
			wv_master.goBack();
		}
		else if(is_finish_before){
			// From Lollipop on, finishAndRemoveTask also removes the task from the recent apps
			// list.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}
		else {
			// The first press arms the exit, and finish_timeout disarms it 2400 ms later, so the
			// second press must come within that window.
			is_finish_before = true;
			Toast.makeText(this, "もう一度押すと、アプリが終了します。", Toast.LENGTH_SHORT).show();
			finish_handler.postDelayed(finish_timeout, 2400);
		}
	}//onBackPressed

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//Fileアップロード
		if(requestCode == Constants.INPUT_FILE_REQUEST_CODE) {
			Uri result = null;
			// On success the result comes from one of three sources. When there is no intent
			// (camera only), input_file is used. From Lollipop on, the picker's data string is
			// used if present, otherwise input_file. Before Lollipop, the intent's data is used.
			// getUriByContentScheme turns the content URIs into file URIs when MediaStore knows a
			// path.
			if(resultCode == RESULT_OK) {
				if(intent == null) {
					//キャプチャーのみの場合はnull
					result = getUriByContentScheme(input_file);
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						//dataが無ければカメラの出力先を使う
						String dataString = intent.getDataString();
						result = (dataString != null ? Uri.parse(dataString) : getUriByContentScheme(input_file));
					} else {
						result = getUriByContentScheme(intent.getData());
					}
				}
			}
			// The camera's MediaStore row is removed when no photo was taken into it.
			if(input_file != null && (resultCode != RESULT_OK || (intent != null && intent.getData() != null && !input_file.equals(intent.getData())))) {
				getContentResolver().delete(input_file, null, null);
			}
			// A null result still goes to the pending WebView callback, which reports a cancel to
			// the page; if no callback was waiting, the result goes to the default handling.
			if(!wv_master.inputReceiver(result)) {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}//onActivityResult

	private Uri getUriByContentScheme(Uri uri) {
		String[] colum = {MediaStore.Images.Media.DATA};
		Cursor cursor = (uri != null ? getContentResolver().query(uri, colum, null, null, null) : null);
		if(cursor != null) {
			String filePath = null;
			if(cursor.moveToFirst()) {
				filePath = cursor.getString(0);
			}
			cursor.close();
			if(filePath != null) {
				uri = Uri.fromFile(new File(filePath));
			}
		}
		return uri;
	}//getUriByContentScheme

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		WebView.HitTestResult result = wv_master.self().getHitTestResult();
		// Only images and linked images get the menu; other long presses add nothing.
		if(result.getType() != WebView.HitTestResult.IMAGE_TYPE && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return;
		final String url = result.getExtra();
		if(URLUtil.isValidUrl(url) == false) return;
		// The URL must lie under ROOT_URL and contain "/files/".
		if(!isRootUrl(url)) return;
		if(url.indexOf("/files/") == -1) return;
		// The header shows the file name that FileDownloader derives from the URL.
		menu.setHeaderTitle(file_downloader.getFileName(url));
		menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "この画像をダウンロードする").setOnMenuItemClickListener(
			new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					file_downloader.proc(url);
					// Returning false lets the menu's default click handling run as well.
					return false;
				}
			}
		);
	}//onCreateContextMenu

	//WebView
	private WebViewMaster.WVMasterCallbacks web_view_callbacks = new WebViewMaster.WVMasterCallbacks(){
		@Override
		public void loadStart() {
			// is_progressing records that a load is under way, so effectEnd can show the dialog
			// later if the launcher effect is still running.
			is_progressing = true;
			if(!launcher_img.isEffect()) {
				progress_dlg.show();
			}
		}

		@Override
		public void loadEnd(@NonNull String url) {
			is_progressing = false;
			// hide keeps the dialog object for the next load; the dialog is dismissed only in
			// onDestroy.
			progress_dlg.hide();
		}

		@Override
		public void createWindow(@NonNull String url) {
			// The URL of a link that asks for a new window is handed to another app; if no app can
			// handle it, nothing happens.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException e) {/* no app opens it */}
		}

		@Override
		public boolean shouldOverrideUrlLoading(@NonNull String url) {
			// Returning true tells WebViewMaster the URL is handled here, so the WebView does not
			// load it and it does not become the last URL. Root URLs with /files/ but not /viewer/
			// are downloaded, /attendance/appAction/ URLs act as native commands, other root URLs
			// load normally, and URLs outside the root open in another app.
			boolean result = false;
			if(isRootUrl(url)) {
				if(url.indexOf("/viewer/") == -1 && url.indexOf("/files/") != -1) {
					if(file_downloader.proc(url)) {
						Toast.makeText(MainActivity.this, "ダウンロード開始", Toast.LENGTH_SHORT).show();
					}
					result = true;
				} else if(url.indexOf("/attendance/appAction/") != -1) {
					if(url.indexOf("bleScanStart") != -1) {
						ble_scanner.startScan();
					}
					result = true;
				} else {
					// Receiving is turned off while a /chats/talk/ page is open and turned back on
					// for any other root page.
					FcmServiceListener.can_receive = url.indexOf("/chats/talk/") == -1;
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {/* no app opens it */}
				result = true;
			}
			return result;
		}

		// Returns the capture folder under external storage, creating it if missing, or an empty
		// string when either folder cannot be written.
		private String getDirPath() {
			String dir_path = "";
			File ext_dir = Environment.getExternalStorageDirectory();
			if(ext_dir.canWrite()) {
				File target_dir = new File(ext_dir.getPath() + "/" + Constants.CAPTURE_PATH);
				if(target_dir != null) {
					if(!target_dir.exists()) {
						target_dir.mkdirs();
					}
					if(target_dir.canWrite()) {
						dir_path = target_dir.getPath();
					}
				}
			}
			return dir_path;
		}

		@Override
		public void fileUpload() {
			long time_stamp = System.currentTimeMillis();

			//カメラ用パス
			String file_name = time_stamp + ".jpg";
			// With an empty directory the path becomes "/" plus the file name, for example
			// "/<millis>.jpg"; the path is stored only on versions before Q.
			String file_path = getDirPath() + "/" + file_name;
			ContentValues content_values = new ContentValues();
			content_values.put(MediaStore.Images.Media.TITLE, file_name);
			content_values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// From API 29 MediaStore refuses a path in DATA and picks the file's place itself.
				content_values.put(MediaStore.Images.Media.DATA, file_path);
			}
			content_values.put(MediaStore.Images.Media.DATE_TAKEN, time_stamp);

			// The row is created before the camera runs so that EXTRA_OUTPUT can point at it;
			// input_file keeps it for onActivityResult, which resolves or deletes it.
			input_file = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content_values);

			//カメラ用Intent
			Intent cmr_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cmr_intent.putExtra(MediaStore.EXTRA_OUTPUT, input_file);

			//フォルダ用Intent
			Intent dir_intent = new Intent(Intent.ACTION_GET_CONTENT);
			dir_intent.setType("*/*");
			dir_intent.addCategory(Intent.CATEGORY_OPENABLE);

			//各Intentをインテントチューザーにまとめて発行
			Intent select_intent = Intent.createChooser(cmr_intent, "選択してください");
			// The camera is the chooser's main intent, and the document picker is offered beside
			// it; the answer arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
			select_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{dir_intent});

			startActivityForResult(select_intent, Constants.INPUT_FILE_REQUEST_CODE);
		}
	};

	//BLEスキャナー
	public BleScanner.ScanCallbacks scanCallbacks = new BleScanner.ScanCallbacks() {
		@Override
		public void scanErrorCallback(int error_code) {}//NOP
		@Override
		public void scanStartCallback() {}//NOP
		@Override
		public void scanDeviceCallback(@NonNull String address) {}//NOP
		@Override
		public void scanStopCallback() {}//NOP
		//---
		@Override
		public void permissionDisable() {
			// Disabled permission, Bluetooth or location each tell the page the same thing: no
			// scan will run.
			if(wv_master != null) {
				wv_master.loadUrl("javascript:page_manager.bleNotScanning()");
			}
		}
		@Override
		public void bleDisable() {
			if(wv_master != null) {
				wv_master.loadUrl("javascript:page_manager.bleNotScanning()");
			}
		}
		@Override
		public void locationDisable() {
			if(wv_master != null) {
				wv_master.loadUrl("javascript:page_manager.bleNotScanning()");
			}
		}
		@Override
		public void scanResultCallback(boolean is_find) {
			// Tells the page whether the scan found a match, and plays the BLE sound loaded in
			// onCreate on success.
			if(is_find) {
				wv_master.loadUrl("javascript:page_manager.bleScanSuccess()");
				sound_player.play("BLE");
			} else {
				wv_master.loadUrl("javascript:page_manager.bleScanFailed()");
			}
		}
	};
}//MainActivity
