package com.galdevik.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * サウンドプレイヤークラス<br>
 * 同時に鳴らせる個数も設定可能
 */
public class SoundPlayer {
		private Context target;								// 対象クラス ( Context )
		/**
		 * At least 1. It caps how many players may be active at the same time.
		 */
		private int max_play_count		= 1;			// 最大鳴動数
		/**
		 * Incremented when playback starts and decremented on completion. A player that never
		 * completes keeps its slot.
		 */
		private int play_count			= 0;			// 鳴動数
		private HashMap<String,AssetFileDescriptor> file_resource	= null;		// コンテナ
		/**
		 * Shared by every player. It releases the finished player and frees one slot.
		 */
		private MediaPlayer.OnCompletionListener complete	= new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
						player.stop();
						player.reset();
						player.release();
						SoundPlayer.this.play_count--;
				}
		};
		
		
		/**
		 * Constructor
		 * 
		 * @param context		対象 ( Activity )
		 * @param max_count	最大鳴動数
		 */
		public SoundPlayer(Context context , int max_count) {
				// 利用クラスを保持
				this.target			= context;
				
				// 最大鳴動数を設定
				if( this.max_play_count < max_count ){
						// Values below 1 are ignored, so at least one sound can always play.
						this.max_play_count		= max_count;
				}
				
				// コンテナ設定
				this.file_resource = new HashMap<>();
		}
		
		
		/**
		 * Constructor
		 * 
		 * @param context		対象 ( Activity )
		 */
		public SoundPlayer(Context context) {
				this( context , 1 );
		}
		
		
		/**
		 * Destructor
		 */
		@Override
		protected void finalize() throws Throwable {
				super.finalize();
				
				// リソースのアンロード ( 削除しながら走査するためキーを複製 )
				if( this.file_resource != null ){
						// The keys are copied because unload removes entries from the map during
						// the loop.
						for( String key : new ArrayList<>( this.file_resource.keySet() ) ){
								this.unload( key );
						}
						this.file_resource = null;
				}
				
				// 参照を解放
				this.target = null;
		}
		
		
		/**
		 * 指定アセットファイルを指定キーにてバインドする
		 * 
		 * @param file_key				ファイルキー
		 * @return			処理結果
		 */
		public boolean load(String file_key) {
				// The asset name doubles as the key.
				return this.load( file_key , file_key );
		}
		
		
		/**
		 * 指定アセットファイルを指定キーにてバインドする
		 * 
		 * @param file_key				ファイルキー
		 * @param file_name				アセット名
		 * @return			処理結果
		 */
		public boolean load(String file_key , String file_name) {
				boolean find	= true;
				
				try {
						// アセットファイルを指定して展開
						AssetFileDescriptor file_discripter = this.target.getAssets().openFd(file_name);
						// A descriptor already bound to the key is closed before it is replaced.
						this.unload( file_key );
						// 保持
						this.file_resource.put( file_key , file_discripter );
				} catch (Exception e) {
						// openFd fails for missing or compressed assets. The key is then not
						// stored.
						find		= false;
				}
				
				return find;
		}
		
		
		/**
		 * バインドされたアセットを削除する
		 * 
		 * @param file_key	ファイルキー
		 * @return			処理結果
		 */
		public boolean unload(String file_key) {
				boolean unbinded	= true;
				// An unknown key gives null here. The close then throws, and unload returns false.
				AssetFileDescriptor file_discripter	= this.file_resource.get( file_key );
				
				try {
						// データのクローズ
						file_discripter.close();
						// コンテナから削除
						this.file_resource.remove( file_key );
				} catch (Exception e) {
						// 処理エラー
						unbinded		= false;
				}
				
				return unbinded;
		}
		
		
		/**
		 * 指定ファイルキーのファイルを再生<br>
		 * 最大個数を超えている場合は無処理
		 * 
		 * @param file_key		ファイルキー
		 * @return			処理結果
		 */
		public boolean play(String file_key) {
				// 最大鳴動数チェック
				if( this.max_play_count <= this.play_count ){
						// At the limit the sound is skipped rather than queued.
						return false;
				}
				
				if( this.file_resource.containsKey( file_key ) == false ){
						return false;
				}
				
				AssetFileDescriptor file_discripter	= this.file_resource.get(file_key);
				
				MediaPlayer audio	= new MediaPlayer();
				try {
						// データを設定
						audio.setDataSource( file_discripter.getFileDescriptor() , file_discripter.getStartOffset() , file_discripter.getLength() );
						// 準備
						audio.prepare();
						// 完了時のリスナーを設定
						audio.setOnCompletionListener( complete );
						// 再生
						audio.start();
						// カウントアップ
						this.play_count++;
				} catch ( Exception e ) {
						// 例外処理
						// A player that failed before start was never playing, and refuses stop().
						if( audio.isPlaying() ){
								audio.stop();
						}
						// On failure the player is released and play_count is left unchanged.
						audio.reset();
						audio.release();
						return false;
				}
				
				return true;
		}
		
		
		/**
		 * 端末のデフォルト音を再生する
		 * 
		 * @param type		RingtoneManager.TYPE_NOTIFICATION:通知音<br>
		 * 					RingtoneManager.TYPE_ALARM:アラーム音<br>
		 * 					RingtoneManager.TYPE_RINGTONE:着信音<br>
		 */
		public void play(int type) {
				SoundPlayer.play( this.target , type );
		}
		
		
		/**
		 * 端末のデフォルト音を再生する
		 */
		public static void play( Context target , int type ) {
				// type is a RingtoneManager.TYPE_* constant. The ringtone plays independently of
				// max_play_count.
				Uri tone = RingtoneManager.getDefaultUri( type );
				Ringtone player = RingtoneManager.getRingtone( target, tone );
				player.play();
		}
		
		
		
}
