package com.galdevik.base;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.galdevik.library.CookieMaster;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part: installs the Firebase provider as Android does at app start, then launches MainActivity. */
public final class AppHost {
    /** Each test is a new app process: static state from an earlier test (its cookie store, token, switch) is gone. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(CookieMaster.class, "cookie_manager", null);
        FcmTokenRefresh.token = null;
        FcmServiceListener.can_receive = true;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        newProcess();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.galdevik.base.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity launch() {
        return launch(null).get();
    }

    /** The host's part for sound: the media player is told what a sound holds. Gives the players made from now on. */
    public static List<ShadowMediaPlayer> mediaPlayers() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The device ready for a BLE scan: location permission granted, Bluetooth and GPS on. Gives its adapter. */
    public static BluetoothAdapter bleReady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return adapter;
    }

    /** The device's part for BLE: each running scan sees the given addresses. */
    public static void see(BluetoothAdapter adapter, String... addresses) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (String address : addresses) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0L));
            }
        }
    }

    /** Runs the main looper in 100 ms steps (a background loader may be working) until done, at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
