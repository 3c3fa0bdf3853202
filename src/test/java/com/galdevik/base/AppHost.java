package com.galdevik.base;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part: installs the Firebase provider as Android does at app start, then launches MainActivity. */
public final class AppHost {
    public static ActivityController<MainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.galdevik.base.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity launch() {
        return launch(null).get();
    }

    /** Runs the main looper in 100 ms steps (a background loader may be working) until done, at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
