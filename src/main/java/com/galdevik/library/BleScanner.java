/*
 * Scans for BLE devices for three seconds and collects each distinct device address. It then posts
 * the addresses and an app name to a server URL through ApiLoader and reports whether the server
 * answered "match". The constructor builds the loader callbacks. If an adapter exists, Bluetooth
 * is on and location passes, it also prepares the scan callbacks for the running API level;
 * otherwise it fires bleDisable or locationDisable. startScan repeats the permission, Bluetooth
 * and location checks, initializes on first success, clears the address list and posts a timeout.
 * When the timeout fires, it stops the scan and starts loader 1. The is_scanning and is_checking
 * flags ensure that only one scan or server check runs at a time.
 */
package com.galdevik.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/*
 * BLEスキャナー
 */
public class BleScanner {
		/*
		 * コールバックインターフェイス定義
		 */
		public interface ScanCallbacks {
				/**
				 * スキャン結果判定コールバック関数
				 * 
				 * @param result	判定結果
				 */
				public abstract void scanResultCallback(boolean result);
				
				
				/**
				 * スキャン開始コールバック関数
				 */
				public abstract void scanStartCallback();
				
				
				/**
				 * スキャン停止コールバック関数
				 */
				public abstract void scanStopCallback();
				
				
				/**
				 * スキャン中デバイス詳細情報取得コールバック
				 * 
				 * @param device_info	"デバイス名:MACアドレス"
				 */
				public abstract void scanDeviceCallback(String device_info);
				
				
				/**
				 * スキャン失敗コールバック
				 * 
				 * @param error_code	エラーコード
				 */
				public abstract void scanErrorCallback(int error_code);
				
				
				/**
				 * BLE未接続コールバック
				 */
				public abstract void bleDisable();
				
				
				/**
				 * 位置情報設定未有効コールバック
				 */
				public abstract void locationDisable();
				
				
				/**
				 * ユーザ許可未有効コールバック
				 */
				public abstract void permissionDisable();
		}
		
		
		/*
		 * 変数
		 */
		private final int REQUEST_CODE	= 222;						// リクエストコード
		
		/**
		 * Used for system services, the loader manager, the permission check and for starting the
		 * settings screens.
		 */
		private Activity							activity;		// アクティビティ
		private BluetoothManager				ble_manager;	// BluetoothManager
		private BluetoothAdapter				ble_adapter;	// BluetoothAdapter
		private BluetoothLeScanner			ble_le_scanner;	// BLEスキャナ
		private LocationManager				location_manager;	// LocationManager
		private LoaderManager					loader_manager;	// LoaderManager
		
		
		/**
		 * Used only on Lollipop and above when startScan is given a null filter list; it holds a
		 * single empty filter, which matches every device.
		 */
		private ArrayList<ScanFilter>		default_filter;			// スキャンフィルター
		private ScanSettings					default_setting;		// スキャン設定
		/**
		 * initSettings builds only one of these two callbacks, chosen by SDK level, and the
		 * matching stop method must pass back the same instance.
		 */
		private BluetoothAdapter.LeScanCallback	scan_callback_JBMR2;		// スキャンコールバック
		private ScanCallback						scan_callback_lollipop;		// スキャンコールバック
		
		
		/**
		 * Turns the collected addresses into an ApiLoader request and maps the server reply to
		 * scanResultCallback.
		 */
		private LoaderManager.LoaderCallbacks<String>	mLoaderCallback;		// LoaderCallbacks
		/**
		 * Posted 3000 ms after each scan starts and removed again by stopScan.
		 */
		private Runnable									scan_timeout_runner;	// スキャンタイムアウト実行処理
		private ScanCallbacks							callbacks;					// コールバック
		/**
		 * Addresses in discovery order with no duplicates. The list is emptied at each startScan
		 * and becomes the devices[i] parameters.
		 */
		private ArrayList<String>							ble_addresses;				// デバイスのMACアドレス
		private String										checker_url;				// サーバー判定先のURL
		private String										app_name;					// アプリ名
		/**
		 * Set once by initSettings, so the scan callbacks and timeout runnable are built only one
		 * time per instance.
		 */
		private boolean									is_initialized;				// 初期化済判定
		private boolean									is_scanning;				// スキャン中判定
		/**
		 * True from loader creation until onLoadFinished, which blocks startScan from starting a
		 * new round while the server reply is pending.
		 */
		private boolean									is_checking;				// サーバー判定中判定
		/**
		 * Bound to the looper of the thread that runs the constructor, which is where the timeout
		 * runnable later executes.
		 */
		private Handler									handler;
		
		
		/**
		 * コンストラクタ
		 * 
		 * @param activity			ActivityContext
		 * @param app_name			アプリ名
		 * @param checker_url		サーバー判定先のURL
		 * @param callbacks		コールバックとするクラスインスタンス
		 */
		public BleScanner(Activity activity , String app_name , String checker_url , ScanCallbacks callbacks){
				// 変数設定
				ble_addresses								= new ArrayList<>();
				is_initialized								= false;
				is_scanning									= false;
				is_checking									= false;
				handler										= new Handler();
				// The loader callbacks read activity, checker_url, app_name and loader_manager
				// through the outer instance when they run, not at construction, so the later
				// assignments are seen.
				this.mLoaderCallback = new LoaderManager.LoaderCallbacks<String>(){
						@Override
						public Loader<String> onCreateLoader(int id, Bundle bundle) {
								// Loader id 1 is destroyed after each result, so every initLoader
								// call arrives here, and this is where the check is marked as
								// pending.
								is_checking = true;
								ApiLoader loader	= new ApiLoader( BleScanner.this.activity , BleScanner.this.checker_url );
								// スキャンしたBluetoothデバイス情報を設定
								int len = BleScanner.this.ble_addresses.size();
								// For example, addresses [A, B] become parameters devices[0]=A and
								// devices[1]=B; with no devices found, only app_name is sent.
								for( int i = 0 ; i < len ; i++ ){
										loader.setParams(	"devices["+ i +"]" , BleScanner.this.ble_addresses.get( i ) );
								}
								// A null app name is dropped by setParams, leaving only the device
								// parameters.
								loader.setParams( "app_name", BleScanner.this.app_name );
								return loader;
						}
						
						// Destroying the loader means the next initLoader(1, ...) builds a fresh
						// loader with the new address list instead of reusing the old one and its
						// stale parameters.
						@Override
						public void onLoadFinished(Loader<String> loader, String response) {
								// Loaderのストップ
								BleScanner.this.loader_manager.destroyLoader( loader.getId() );
								// Cleared before the callback, so that it may start the next round.
								is_checking = false;
								// Only the exact reply "match" counts as success; "error",
								// "ResponseCode:500" or any other text reports false.
								if( (response != null) && response.equals( "match" ) ){
										// コールバック
										BleScanner.this.callbacks.scanResultCallback( true );
								}else{
										// コールバック
										BleScanner.this.callbacks.scanResultCallback( false );
								}
						}
						
						@Override
						public void onLoaderReset(Loader<String> loader) {
						}
				};
				
				
				// アクティビティを保持
				this.activity			= activity;
				
				// サーバーURLとアプリ名を保持
				this.checker_url		= checker_url;
				this.app_name			= app_name;
				
				// コールバックを保持
				this.callbacks		= callbacks;
				
				if( this.ble_manager != null ){
						return;
				}
				
				// 初期化未実行
				this.is_initialized		= false;
				
				
				/*
				 * 位置情報有効判定判断
				 */
				this.location_manager	= null;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
						this.location_manager = (LocationManager) this.activity.getSystemService( Context.LOCATION_SERVICE );
				}
				
				// Bluetoothマネージャー設定
				this.ble_manager		= (BluetoothManager) this.activity.getSystemService( Context.BLUETOOTH_SERVICE );
				// Any adapter failure after this point makes the constructor return early and
				// leaves is_initialized false; startScan later retries initSettings once its own
				// checks pass.
				this.ble_adapter		= this.ble_manager.getAdapter();
				
				// bluetoothアダプターが取得できない場合は終了
				if( this.ble_adapter == null ){
						// No callback fires here; the missing adapter is reported as bleDisable
						// when startScan is called.
						return;
				}
				
				// bluetooth未有効
				if( this.ble_adapter.isEnabled() == false ){
						// Initialization is deferred, not abandoned: startScan calls initSettings
						// once Bluetooth is enabled.
						this.callbacks.bleDisable();
						return;
				}
				
				// 位置情報未有効
				if( this.isLocation() == false ){
						// As with Bluetooth, setup waits until a later startScan finds location
						// enabled.
						this.callbacks.locationDisable();
						return;
				}
				
				
				// 有効状態の場合は初期化を行う
				this.initSettings();
		}
		
		
		/**
		 * デストラクタ
		 */
		@Override
		protected void finalize() throws Throwable {
				super.finalize();
				
				// Drops references to the activity and the Bluetooth objects when the scanner is
				// garbage-collected.
				this.activity							= null;
				this.ble_manager						= null;
				this.ble_adapter						= null;
				this.ble_le_scanner					= null;
				this.location_manager				= null;
				this.loader_manager					= null;
				this.default_filter					= null;
				this.default_setting					= null;
				this.scan_callback_JBMR2			= null;
				this.scan_callback_lollipop		= null;
				
				this.ble_addresses					= null;
				this.handler							= null;
		}
		
		
		
		
		//	+--------------------------------------------------------------------
		//	| 設定
		//	+--------------------------------------------------------------------
		private void initSettings(){
				// 初期化済判定
				if( this.is_initialized == true ){
						return;
				}
				// Marked before building, so later startScan calls keep the existing callback
				// objects that an active scan must be stopped with.
				this.is_initialized	= true;
				
				
				// Lollipop以上とJBMR2で設定が変わる為,SDKバージョンで判断
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
						// Lollipop以上
						this.initSettingsLollipopOver();
				}else{
						// JBMR2
						this.initSettingsJBMR2();
				}
				
				// 共通設定
				this.initSettingsCommon();
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 設定 ( JBMR2 )
		//	+--------------------------------------------------------------------
		@TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
		private void initSettingsJBMR2(){
				/*
				 * スキャンコールバック クロージャ
				 */
				this.scan_callback_JBMR2 = new BluetoothAdapter.LeScanCallback(){
						// スキャン取得 コールバック
						@Override
						public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
								// NULL判定
								if( device == null ){
										// A null device is ignored rather than added to the list
										// as a null address.
										return;
								}
								
								// MACアドレス
								String device_mac_address		= device.getAddress();
								// 取得済判定 ( 取得済であればreturn処理 )
								if( BleScanner.this.ble_addresses.contains( device_mac_address ) == true ){
										// Advertisements repeat, so a device already seen this
										// round is dropped; each address is reported and sent once
										// per round.
										return;
								}
								// 保持
								BleScanner.this.ble_addresses.add( device_mac_address );
								
								
								// デバイス名を取得
								String device_name = device.getName();
								if( device_name == null ){
										// An unnamed device is reported as "No Name:" followed by
										// its address.
										device_name		= "No Name";
								}
								
								// コールバック
								BleScanner.this.callbacks.scanDeviceCallback( device_name + ":" + device_mac_address );
						}
				};			
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 設定 ( Lollipop以上 )
		//	+--------------------------------------------------------------------
		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		private void initSettingsLollipopOver(){
				/*
				 * スキャナ設定
				 */
				this.default_filter		= new ArrayList<>();						// スキャンフィルタ
				// A filter built with no criteria matches every advertising device.
				this.default_filter.add( new ScanFilter.Builder().build() );
				// Balanced mode, applied when startScan receives null settings.
				this.default_setting	= new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_BALANCED ).build();
				this.ble_le_scanner	= this.ble_adapter.getBluetoothLeScanner();					// BLEスキャナの取得
				
				
				/*
				 * スキャンコールバック OnScanResult
				 */
				this.scan_callback_lollipop = new ScanCallback(){
						// スキャン取得 コールバック
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
								// NULL判定
								if( result == null ){
										// Null results and null devices are skipped before any
										// address is read.
										return;
								}
								BluetoothDevice device	= result.getDevice();
								if( device == null ){
										return;
								}
								
								// MACアドレス
								String device_mac_address		= device.getAddress();
								// 取得済判定 ( 取得済であればreturn処理 )
								if( BleScanner.this.ble_addresses.contains( device_mac_address ) == true ){
										// Applies the same once-per-round rule as the pre-Lollipop
										// callback.
										return;
								}
								// 保持
								BleScanner.this.ble_addresses.add( device_mac_address );
								
								
								// デバイス名を取得
								String device_name = device.getName();
								if( device_name == null ){
										device_name		= "No Name";
								}
								
								// コールバック
								BleScanner.this.callbacks.scanDeviceCallback( device_name + ":" + device_mac_address );
						}
						
						// 一括スキャン取得 コールバック
						@Override
						public void onBatchScanResults(List<ScanResult> results) {
						}
						
						// スキャン失敗 コールバック
						@Override
						public void onScanFailed(int errorCode) {
								// The error code is passed on unchanged. is_scanning stays true,
								// so the three-second timeout still stops the scan and runs the
								// server check.
								BleScanner.this.callbacks.scanErrorCallback( errorCode );
						}
				};			
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 設定 ( 共通設定 )
		//	+--------------------------------------------------------------------
		private void initSettingsCommon(){
				// LoaderManagerを取得
				this.loader_manager	= this.activity.getLoaderManager();
				
				// スキャンタイムアウト
				this.scan_timeout_runner = new Runnable(){
						// Stopping first clears is_scanning and halts the device callbacks, so the
						// address list is final before the loader reads it.
						public void run() {
								// スキャンを停止
								stopScan();
								// loaderを実行
								loader_manager.initLoader( 1, null, mLoaderCallback );
						}
				};
		}
		
		
		// 位置情報設定
		private Boolean isLocation(){
				// A null manager means a pre-M device, where location is not required, so the
				// check passes.
				if( this.location_manager == null ){
						return true;
				}
				
				// Only the GPS provider is checked; a device with network location alone counts as
				// disabled.
				return this.location_manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン開始
		//	+--------------------------------------------------------------------
		public void startScan(){
				// Null filter and settings fall back to the defaults on Lollipop and above.
				this.startScan( null , null );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン開始 ( フィルター・設定はLollipop以上でのみ使用 )
		//	+--------------------------------------------------------------------
		public void startScan(ArrayList<ScanFilter> scan_filters, ScanSettings scan_settings){
				// ユーザ許可状態判定
				boolean is_permission			= ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )?(
						this.activity.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED
						):true;
				// The runtime check applies only from M onward and asks for coarse location;
				// earlier versions count as granted.
				if( is_permission == false ){
						// コールバック
						this.callbacks.permissionDisable();
						return;
				}
				
				// BLE接続判定
				if( (this.ble_adapter == null) || (this.ble_adapter.isEnabled() == false) ){
						// コールバック
						this.callbacks.bleDisable();
						// This also covers the constructor case where no adapter could be
						// obtained.
						return;
				}
				
				// 位置情報判定
				if( this.isLocation() == false ){
						// コールバック
						this.callbacks.locationDisable();
						return;
				}
				
				
				// 初期化状態判定
				this.initSettings();
				
				
				// スキャン中判定
				if( this.is_scanning == true ){
						// A second call while scanning neither restarts the scan nor extends the
						// three-second timer.
						return;
				}

				// Checking判定
				if( this.is_checking == true ){
						// Scans are refused until the previous round's server reply has arrived
						// and cleared is_checking.
						return;
				}
				
				// スキャン中
				this.is_scanning			= true;
				
				// コールバック
				this.ble_addresses.clear();
				// The list is emptied before the start callback and the scan, so addresses from
				// the previous round are never sent again. After this step a timeout is posted for
				// 3000 ms.
				this.callbacks.scanStartCallback();
				
				// スキャン開始
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
						this.startScanLollipop( scan_filters , scan_settings );
				}else{
						this.startScanJBMR2();
				}
				
				// 3秒後にスキャンを停止してサーバー判定を行う
				this.handler.postDelayed(this.scan_timeout_runner, 3000 );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン開始 [JBMR2用]
		//	+--------------------------------------------------------------------
		private void startScanJBMR2(){
				// Pre-Lollipop path, using the adapter-level scan API with the callback built in
				// initSettingsJBMR2.
				this.ble_adapter.startLeScan( this.scan_callback_JBMR2 );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン開始 [Lollipop以上用]
		//	+--------------------------------------------------------------------
		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		private void startScanLollipop(ArrayList<ScanFilter> scan_filters, ScanSettings scan_settings){
				// 引数の有無判定
				scan_filters		= (scan_filters == null)?this.default_filter:scan_filters;
				// Null arguments fall back to the single match-all filter and balanced mode built
				// in initSettingsLollipopOver.
				scan_settings		= (scan_settings == null)?this.default_setting:scan_settings;
				
				this.ble_le_scanner.startScan( scan_filters , scan_settings , this.scan_callback_lollipop );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン停止
		//	+--------------------------------------------------------------------
		public void stopScan(){
				// スキャン中判定
				if( this.is_scanning == false ){
						// Makes repeated calls harmless. A manual stopScan also removes the
						// timeout, so no server check happens for that round.
						return;
				}
				
				// スキャン中解除
				this.is_scanning			= false;
				
				// Timeoutのタイマーを削除
				this.handler.removeCallbacks( this.scan_timeout_runner );
				
				// Lollipop以上とJBMR2で設定が変わる為,SDKバージョンで判断
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
						this.stopScanLollipop();
				}else{
						this.stopScanJBMR2();
				}
				
				// コールバック
				this.callbacks.scanStopCallback();
		}
		
		
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン停止 [JBMR2用]
		//	+--------------------------------------------------------------------
		private void stopScanJBMR2(){
				// Guards against the case where the constructor could not obtain an adapter.
				if( this.ble_adapter == null ){
						return;
				}
				
				this.ble_adapter.stopLeScan( this.scan_callback_JBMR2 );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| スキャン停止 [Lollipop以上用]
		//	+--------------------------------------------------------------------
		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		private void stopScanLollipop(){
				if( this.ble_le_scanner == null ){
						return;
				}

				// Passes the same callback instance that startScanLollipop registered, which is
				// how the scanner identifies the scan to stop.
				this.ble_le_scanner.stopScan( this.scan_callback_lollipop );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| アプリの設定画面へ遷移する
		//	+--------------------------------------------------------------------
		public void showAppSettingView(){
				// アプリケーション情報画面へ遷移
				String uri						= "package:" + this.activity.getPackageName();
				// A "package:" URI opens this app's own details page in system settings.
				Intent intent_permission_app	= new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS , Uri.parse( uri ) );
				this.activity.startActivity( intent_permission_app );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| Bluetoothの設定画面へ遷移する
		//	+--------------------------------------------------------------------
		public void showBluetoothSettingView(){
				// Opens the system Bluetooth settings screen so the user can turn Bluetooth on
				// after a bleDisable callback.
				Intent intent_permission_ble	= new Intent();
				intent_permission_ble.setAction( Settings.ACTION_BLUETOOTH_SETTINGS );
				this.activity.startActivity( intent_permission_ble );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 位置情報の設定画面へ遷移する
		//	+--------------------------------------------------------------------
		public void showLocationSettingView(){
				// Opens the system location settings screen, for use after a locationDisable
				// callback.
				Intent intent_permission_location	= new Intent();
				intent_permission_location.setAction( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				this.activity.startActivity( intent_permission_location );
		}
}
