/*
 * Robolectric tests of the attendance check from start to end. A link in MainActivity's WebView
 * starts a BLE scan, AppHost feeds scan results to the running scan, and a stub server on port
 * 8080 holds one registered device. Each test reads which javascript callback the page received.
 */
package com.galdevik.base;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import stubs.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleAttendanceTest {
    private AppServer server;
    private BluetoothAdapter adapter;
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        // The stub server knows a single pairing of an app name and a device address, and the
        // success test's second address matches it.
        server = new AppServer(8080, List.of("HORENSO 00:11:22:33:44:55"));
        adapter = AppHost.bleReady(RuntimeEnvironment.getApplication());
        players = AppHost.mediaPlayers();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the check as the page's link does and lets the given devices be seen for the 3 s scan. */
    private WebView scan(String... addresses) throws InterruptedException {
        MainActivity activity = AppHost.launch();
        WebView wv = activity.findViewById(R.id.main_wv);
        String root = activity.getString(R.string.root_url);
        // Calling shouldOverrideUrlLoading directly acts as the page's link being followed; true
        // means the app handled the URL itself.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, root + "/attendance/appAction/bleScanStart"));
        AppHost.see(adapter, addresses);
        // Moves the clock past the 3 s scan so the scan stops and its addresses are sent for
        // checking; idleUntil then waits for the background check to answer with a javascript:
        // URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AppHost.idleUntil(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));
        return wv;
    }

    @Test
    public void aRegisteredDeviceNearbyGivesSuccessAndPlaysTheSound() throws Exception {
        WebView wv = scan("AA:BB:CC:DD:EE:FF", "00:11:22:33:44:55");
        assertEquals("javascript:page_manager.bleScanSuccess()", shadowOf(wv).getLastLoadedUrl());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void noRegisteredDeviceGivesFailure() throws Exception {
        WebView wv = scan("AA:BB:CC:DD:EE:FF");
        assertEquals("javascript:page_manager.bleScanFailed()", shadowOf(wv).getLastLoadedUrl());
        assertTrue(players.isEmpty());
    }

    @Test
    public void bluetoothOffGivesNotScanningAndNoScan() throws Exception {
        // With Bluetooth off before launch, no scan is registered at all, and the page is only
        // told that scanning did not start.
        shadowOf(adapter).setEnabled(false);
        WebView wv = scan();
        assertEquals("javascript:page_manager.bleNotScanning()", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
