/*
 * Queues file downloads with the system DownloadManager into the public Downloads directory and
 * reports their outcome. The constructor registers the object as a receiver for download-complete
 * broadcasts on the activity, and finalize unregisters it. proc takes the file name from the last
 * segment of the URL, URL-decodes it and enqueues the request. It returns true when enqueued; any
 * exception returns false and calls permissionDenid. onReceive looks up the finished download's
 * status and calls success or failed. Every callback call is skipped when no Callbacks were given.
 */
package com.galdevik.library;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * ファイルダウンローダ
 */
public class FileDownloader extends BroadcastReceiver {
		/*
		 * インターフェイス定義
		 */
		public interface Callbacks {
				/**
				 * 成功時 コールバック
				 */
				public abstract void success();
				
				
				/**
				 * 失敗時 コールバック
				 */
				public abstract void failed();
				
				
				/**
				 * 権限拒否時 コールバック
				 */
				public abstract void permissionDenid();
		}
		
		
		/*
		 * 定数
		 */
		private final int REQUEST_CODE				= 333;
		
		
		/*
		 * 変数
		 */
		private Activity							activity;				// アクティビティ
		/**
		 * Bit flags from DownloadManager.Request; the shorter constructors pass
		 * NETWORK_WIFI|NETWORK_MOBILE.
		 */
		private int									allowed_network_types;	// 許可するネットワークタイプ
		private DownloadManager					dl_manager;				// ダウンロードマネージャ
		private File								public_dir;				// 公開ディレクトリ
		/**
		 * A single query object is reused; onReceive replaces its id filter for each broadcast.
		 */
		private DownloadManager.Query			query;					// クエリ
		private Callbacks							callbacks;				// コールバック
		/**
		 * Used by getFileName to pick out the last run of characters that follows a "/" or "_".
		 */
		private Pattern							file_name_pattern;		// ファイル名取得の為のパターン
		
		
		/**
		 * Constructor
		 * 
		 * @param activity
		 */
		public FileDownloader(Activity activity , FileDownloader.Callbacks callbacks , int allow_types ) {
				// 初期データを設定
				this.activity				= activity;
				this.dl_manager			= (DownloadManager)this.activity.getSystemService( Context.DOWNLOAD_SERVICE );
				// Public Downloads directory, where proc saves every file.
				this.public_dir			= Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
				this.allowed_network_types	= allow_types;
				
				// クエリ設定
				this.query	= new DownloadManager.Query();
				this.query.setFilterByStatus( DownloadManager.STATUS_FAILED );
				this.query.setFilterByStatus( DownloadManager.STATUS_SUCCESSFUL );
				
				this.callbacks				= callbacks;
				
				// The greedy ".*" reaches the last "/" or "_", and group 2 must be a non-empty run
				// with neither character in it.
				this.file_name_pattern	= Pattern.compile( "^.*(/|_)([^/_]+)$" );
				
				// インテントのリスト設定
				IntentFilter intent_list		= new IntentFilter();
				// Only download-complete broadcasts are delivered; onReceive checks the action
				// again before using the intent.
				intent_list.addAction( DownloadManager.ACTION_DOWNLOAD_COMPLETE );
				
				// Broadcast 受信登録
				this.activity.registerReceiver( this, intent_list );
		}
		
		
		/**
		 * Constructor
		 * 
		 * @param activity
		 */
		public FileDownloader(Activity activity , FileDownloader.Callbacks callbacks ) {
				this( activity ,  callbacks , DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE );
		}
		
		
		/**
		 * Constructor
		 * 
		 * @param activity
		 */
		public FileDownloader(Activity activity) {
				// With null callbacks, downloads still run but no outcome is reported.
				this( activity ,  null , DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE );
		}
		
		
		/**
		 * Destructor
		 */
		@Override
		protected void finalize() throws Throwable {
				super.finalize();
				
				// Unregisters the receiver so the activity no longer holds a registration for this
				// object.
				if( this.activity != null ){
						// 受信登録解除
						this.activity.unregisterReceiver( this );
				}
				
				this.activity				= null;
				this.dl_manager			= null;
				this.public_dir			= null;
		}
		
		
		//	+--------------------------------------------------------------------
		//	| ファイル名を取得
		//	+--------------------------------------------------------------------
		public String getFileName( String file_path ){
				// パターンマッチング
				Matcher m = this.file_name_pattern.matcher( file_path );
				String out_path;
				if( m.find() == true ){
						// マッチした部分を取得
						out_path		= m.group( 2 );
				}else{
						// A path ending in "/" or "_" has no final segment, so the fixed name
						// "undefined.txt" is used.
						out_path		= "undefined.txt";
				}
				try{
						// For example, "my%20file.pdf" becomes "my file.pdf". If decoding throws,
						// as it does on a bad escape like "%zz", the undecoded name is kept.
						out_path		= URLDecoder.decode( out_path , "UTF-8" );
				}catch( Exception e ){}
				
				return out_path;
		}
		
		
		//	+--------------------------------------------------------------------
		//	| ダウンロード実行
		//	+--------------------------------------------------------------------
		public boolean proc( String file_url ){
				String file_name				= this.getFileName( file_url );
				// Joins the decoded name to the Downloads directory path.
				File save_file					= new File( this.public_dir.getPath() , "/" + file_name );
				
				DownloadManager.Request request	= new DownloadManager.Request( Uri.parse( file_url ) );
				request.setDestinationUri( Uri.fromFile( save_file ) );		// 保存先を設定
				request.setTitle( file_name );										// タイトル設定
				request.setAllowedNetworkTypes( this.allowed_network_types );	// 許可するネットワークの種類(Mobile/Wifi)
				// Hides the entry from the system downloads list.
				request.setVisibleInDownloadsUi( false );
				
				try {
						// The id returned by enqueue is not stored; onReceive identifies the
						// download by the id in the broadcast instead.
						this.dl_manager.enqueue( request );				// ダウンロード開始
						return true;
				} catch (Exception e) {
						// Any exception from enqueue is reported through permissionDenid, whatever
						// its actual cause.
						if( this.callbacks != null ){
								this.callbacks.permissionDenid();
						}
				}
				return false;
		}
		
		
		/*
		 * Receive(受信 コールバック関数)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
				// Broadcasts with any other action are ignored before any query is run.
				if( intent.getAction().equals( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) == false ){
						return;
				}
				
				// レシーブデータ抜き取り
				long id						= intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID , -1);
				
				// クエリ設定
				this.query.setFilterById( id );
				// クエリ実行
				Cursor cursor			= this.dl_manager.query( this.query );
				
				// データ抜き取り
				boolean isMoved			= cursor.moveToFirst();
				// No matching row, for example when the download was removed, is reported as a
				// failure.
				if( isMoved == true ){
						// 成功判定
						int status		= cursor.getInt( cursor.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
						
						// Only the failed and successful statuses trigger a callback; any other
						// status returns silently.
						if( status == DownloadManager.STATUS_FAILED ){
								// 失敗
								if( this.callbacks != null ){
										this.callbacks.failed();
								}
						}else if( status == DownloadManager.STATUS_SUCCESSFUL ){
								// 成功
								if( this.callbacks != null ){
										this.callbacks.success();
								}
						}
				}else{
						// 失敗
						if( this.callbacks != null ){
								this.callbacks.failed();
						}
				}
				
				// カーソルクローズ
				cursor.close();
		}
	
}
