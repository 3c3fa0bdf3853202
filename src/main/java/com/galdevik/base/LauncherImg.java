/*
 * Shows a launch overlay with an icon and an optional logo read from the app's assets. After 3000
 * ms it hides the overlay background and calls effectEnd on the caller. isEffect reports whether
 * that delay is still pending.
 */
package com.galdevik.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class LauncherImg {

    public interface LauncherImgCallbacks {
        void effectEnd();
    }

    /**
     * Delay in milliseconds before the overlay background is hidden.
     */
    private final int effect_time = 3000;
    private boolean is_effect = false;
    private FrameLayout bg = null;
    private ImageView icon = null;
    private ImageView logo = null;
    private TextView label = null;

    private LauncherImgCallbacks callbacks = null;

    // コンストラクタ
    public LauncherImg(Activity activity, LauncherImgCallbacks callbacks) {
        this.bg = activity.findViewById(R.id.launcherBG);
        this.icon = activity.findViewById(R.id.launcherImg);
        this.logo = activity.findViewById(R.id.launcherLogo);
        this.label = activity.findViewById(R.id.launcherLabel);

        try {
            InputStream inputIcon = activity.getAssets().open("launcher_icon.png");
            if (inputIcon != null) {
                Bitmap bmp = BitmapFactory.decodeStream(inputIcon);
                // A missing asset makes open throw IOException, which leaves the layout's own
                // image in place.
                this.icon.setImageBitmap(bmp);
                inputIcon.close();
            }
        } catch (IOException e) {}

        try {
            // When the flag is false, neither the logo's nor the label's visibility changes, so
            // both keep what the layout gives them.
            if (activity.getResources().getBoolean(R.bool.ShowLauncherLogo)) {
                InputStream inputLogo = activity.getAssets().open("launcher_logo.png");
                if (inputLogo != null) {
                    this.logo.setImageBitmap(BitmapFactory.decodeStream(inputLogo));
                    inputLogo.close();
                    this.logo.setVisibility(View.VISIBLE);
                    this.label.setVisibility(View.INVISIBLE);
                } else {
                    this.logo.setVisibility(View.INVISIBLE);
                    this.label.setVisibility(View.VISIBLE);
                }
            }
        } catch (IOException e) {}

        this.callbacks = callbacks;
        // Stays true until the delayed runnable below runs; that runnable is posted through a
        // Handler bound to the calling thread's Looper, so the constructor must be called on a
        // thread that has one, such as the UI thread.
        this.is_effect = true;

        // 遅延させて処理 (Handler)
        new Handler().postDelayed(new Runnable() {
            // 実行処理
            @Override
            public void run() {
                // 処理後に実行する
                is_effect = false;
                bg.setVisibility(View.INVISIBLE);
                // The callback runs on that same thread after the background is hidden; a null
                // callbacks only skips the notification.
                if (LauncherImg.this.callbacks != null) {
                    LauncherImg.this.callbacks.effectEnd();
                }
            }
        }, this.effect_time);
    }

    // デストラクタ
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.bg = null;
        this.icon = null;
    }

    public boolean isEffect() {
        return this.is_effect;
    }
}
