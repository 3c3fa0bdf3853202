/*
 * Uploads the current FCM token to the server's /pushes/update/ endpoint and repeats the upload
 * every 3 seconds. start() asks Firebase for the token asynchronously, then starts loader 20000.
 * When that loader finishes or is reset, it is destroyed and a runnable is scheduled that starts
 * it again. Each new loader sends whatever token the static field holds at that moment.
 */
package com.galdevik.base;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galdevik.library.ApiLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmTokenRefresh {
    /**
     * Shared with FcmServiceListener.onNewToken, so a refreshed token goes out with the next
     * upload without restarting the loop.
     */
    static public String token;

    private Activity activity;
    private LoaderManager loaderManager;
    private Runnable runnable = null;

    // コンストラクタ
    public FcmTokenRefresh(Activity activity) {
        this.activity = activity;
        this.loaderManager = this.activity.getLoaderManager();
    }

    // デストラクタ
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.activity = null;
        this.loaderManager = null;
        this.runnable = null;
    }

    // インスタンスを開始する
    public void start() {
        // The upload started at the end of start() does not wait for this listener, so the first
        // request carries whatever token is already stored, possibly null.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) return;
                FcmTokenRefresh.token = task.getResult().getToken();
            }
        });
        this.runnable = new Runnable() {
            @Override
            public void run() {
                loaderManager.initLoader(20000, null, loaderCallback);
            }
        };
        this.loaderManager.initLoader(20000, null, this.loaderCallback);
    }

    // ローダーコールバック定義
    private final LoaderManager.LoaderCallbacks<String> loaderCallback = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            ApiLoader loader = new ApiLoader(activity, Constants.ROOT_URL + "/pushes/update/");
            loader.setParams("token", FcmTokenRefresh.token);
            return loader;
        }
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Destroying the loader makes the next initLoader with the same id build a fresh
            // ApiLoader; otherwise initLoader would hand back the finished one.
            loaderManager.destroyLoader(loader.getId());
            update();
        }
        @Override
        public void onLoaderReset(Loader<String> loader) {
            loaderManager.destroyLoader(loader.getId());
            update();
        }
    };

    // インターバルを作って繰り返す (3秒)
    private void update() {
        // A null runnable means start() was never called, so no repeat is scheduled.
        if (this.runnable == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(this.runnable, 3000L);
    }
}
