/*
 * Keeps the last delivered result of an AsyncTaskLoader, so a restarted loader hands that result
 * to its listener instead of loading again. deliverResult caches each result. onStartLoading
 * delivers the cache, and forces a load when there is no cache or the content changed.
 * onStopLoading cancels the running load, and onReset clears the cache.
 */
package com.galdevik.library.Options;

import android.content.AsyncTaskLoader;
import android.content.Context;

/*
 * AsyncTaskLoader拡張
 * 　開始されたLoaderが実際にロードを行い、結果を保持する。
 */
public abstract class AsyncTaskLoaderEx<D> extends AsyncTaskLoader<D> {
		/**
		 * Null also means no result, so a load that yields null runs again at every start.
		 */
		private D mResult	= null;						// 配信済の結果
		
		
		//	+--------------------------------------------------------------------
		//	| コンストラクタ
		//	+--------------------------------------------------------------------
		public AsyncTaskLoaderEx( Context context ){
				super( context );
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 結果を配信 ( 保持してから渡す )
		//	+--------------------------------------------------------------------
		@Override
		public void deliverResult( D data ){
				// After a reset the result is dropped rather than cached, so a late load cannot
				// refill a cleared loader.
				if( this.isReset() ){
						return;
				}
				this.mResult	= data;
				if( this.isStarted() ){
						super.deliverResult( data );
				}
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 開始 ( 保持済の結果を渡すか、ロードを実行 )
		//	+--------------------------------------------------------------------
		@Override
		protected void onStartLoading(){
				if( this.mResult != null ){
						this.deliverResult( this.mResult );
				}
				if( this.takeContentChanged() || this.mResult == null ){
						this.forceLoad();
				}
		}
		
		
		//	+--------------------------------------------------------------------
		//	| 停止
		//	+--------------------------------------------------------------------
		@Override
		protected void onStopLoading(){
				this.cancelLoad();
		}
		
		
		//	+--------------------------------------------------------------------
		//	| リセット ( 結果を破棄 )
		//	+--------------------------------------------------------------------
		@Override
		protected void onReset(){
				super.onReset();
				this.onStopLoading();
				this.mResult	= null;
		}
}
