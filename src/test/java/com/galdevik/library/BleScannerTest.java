/*
 * Tests BleScanner: the order of its permission, Bluetooth and location checks, one scan round and
 * the background check after it, the filters and settings that reach the scanner, and the settings
 * screens it opens. A recording ScanCallbacks appends each callback to calls as a string, so
 * assertions compare whole call sequences.
 */
package com.galdevik.library;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.galdevik.base.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private Activity activity;
    private BluetoothAdapter adapter;
    private ShadowLocationManager location;
    /**
     * Shared by every callback, so each list shows the relative order of callbacks across the
     * whole test.
     */
    private final List<String> calls = new ArrayList<>();
    private final BleScanner.ScanCallbacks record = new BleScanner.ScanCallbacks() {
        public void scanResultCallback(boolean result) { calls.add("result " + result); }
        public void scanStartCallback() { calls.add("start"); }
        public void scanStopCallback() { calls.add("stop"); }
        public void scanDeviceCallback(String device_info) { calls.add(device_info); }
        public void scanErrorCallback(int error_code) { calls.add("error " + error_code); }
        public void bleDisable() { calls.add("bleDisable"); }
        public void locationDisable() { calls.add("locationDisable"); }
        public void permissionDisable() { calls.add("permissionDisable"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void checksRunInPermissionBluetoothLocationOrder() {
        // GPS is off, so all three checks start out failing; each startScan reports only the first
        // check that fails, and fixing one per call gives permission, Bluetooth, location, then
        // start.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BleScanner ble = new BleScanner(activity, "HORENSO", "http://service.example/ble_checker/", record);
        // Drops any callbacks made by the constructor, so only the startScan calls are compared.
        calls.clear();
        ble.startScan();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ble.startScan();
        shadowOf(adapter).setEnabled(true);
        ble.startScan();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ble.startScan();
        assertEquals(List.of("permissionDisable", "bleDisable", "locationDisable", "start"), calls);
    }

    @Test
    public void eachAddressIsSentOnceAndNoRoundStartsWhileScanningOrCheckingAndEachRoundIsCheckedAnew() throws Exception {
        AppHost.bleReady(activity.getApplication());
        AppServer server = new AppServer(8080, List.of("HORENSO 00:11:22:33:44:55"));
        try {
            BleScanner ble = new BleScanner(activity, "HORENSO", "http://service.example/ble_checker/", record);
            // The same address seen twice yields one device callback. A startScan during the scan,
            // or during the check that follows the 3 s stop, starts no new round, so start appears
            // only once.
            ble.startScan();
            AppHost.see(adapter, "00:11:22:33:44:55");
            AppHost.see(adapter, "00:11:22:33:44:55");
            ble.startScan();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            ble.startScan();
            AppHost.idleUntil(() -> calls.contains("result true"));
            assertEquals(List.of("start", "No Name:00:11:22:33:44:55", "stop", "result true"), calls);

            // the next round checks its own addresses with a new loader
            ble.startScan();
            AppHost.see(adapter, "AA:BB:CC:DD:EE:FF");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            AppHost.idleUntil(() -> calls.contains("result false"));
            assertEquals("result false", calls.get(calls.size() - 1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void ownFiltersAndSettingsReachTheScannerAndAnEarlyStopChecksNothing() {
        AppHost.bleReady(activity.getApplication());
        // Nothing listens on port 1, but no check is expected either, since the scan is stopped
        // early.
        BleScanner ble = new BleScanner(activity, "HORENSO", "http://127.0.0.1:1/", record);
        ArrayList<ScanFilter> filters = new ArrayList<>(List.of(new ScanFilter.Builder().setDeviceAddress("00:11:22:33:44:55").build()));
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ble.startScan(filters, settings);
        assertEquals(filters, scanner().getActiveScans().get(0).scanFilters());
        assertEquals(settings, scanner().getActiveScans().get(0).scanSettings());
        // Stopping before the 3 s end gives stop without any result, even after 5 s.
        ble.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(List.of("start", "stop"), calls);

        ble.startScan();
        // Without arguments, the scan uses balanced mode and a single empty filter, which matches
        // every device.
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scanner().getActiveScans().get(0).scanSettings().getScanMode());
        assertEquals(List.of(new ScanFilter.Builder().build()), scanner().getActiveScans().get(0).scanFilters());
    }

    @Test
    public void settingsScreensOpen() {
        BleScanner ble = new BleScanner(activity, "HORENSO", "http://service.example/ble_checker/", record);
        // Each helper starts one settings screen, checked through its intent action.
        ble.showAppSettingView();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ble.showBluetoothSettingView();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ble.showLocationSettingView();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
