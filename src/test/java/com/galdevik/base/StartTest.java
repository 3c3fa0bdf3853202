/*
 * Robolectric tests of MainActivity at launch: the splash and loading-dialog timing around the
 * first page load, and the toast that follows each refused runtime permission.
 */
package com.galdevik.base;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashHidesAfterThreeSecondsAndStartPageLoadsWithLoadingDialog() {
        MainActivity activity = AppHost.launch();
        View splash = activity.findViewById(R.id.launcherBG);
        WebView wv = activity.findViewById(R.id.main_wv);
        String start = activity.getString(R.string.root_url) + "/consumer/appSetup/1/";
        // Launch loads the app-setup page under root_url at once, with the splash and logo still
        // covering the WebView.
        assertEquals(start, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcherLogo).getVisibility());
        System.out.println("MainActivity started: splash over the WebView, loading " + start);

        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, start, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the splash is up, starting the page shows no loading dialog.
        assertTrue(dialog == null || !dialog.isShowing());

        // After 3 s the splash turns invisible, and because the page has not finished, the loading
        // dialog now shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, splash.getVisibility());
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        System.out.println("after 3 s: splash hidden, \"Now Loading...\" shown while the page loads");

        // Finishing the page hides the same dialog instance.
        client.onPageFinished(wv, start);
        assertFalse(dialog.isShowing());
        System.out.println("page loaded: dialog hidden");
    }

    @Test
    public void refusedPermissionsEachGiveTheirToast() {
        MainActivity activity = AppHost.launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Index 0 is the location permission and index 1 the storage permission; the grant arrays
        // below follow this order.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);

        // Request code 6 with location granted and storage refused gives only the storage toast.
        activity.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("ストレージのアクセス権限は、ファイルをダウンロードする際に必要になります。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // Swapping the results gives only the location toast.
        activity.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("位置情報は出退勤ボタンを押す際に必要になります。", ShadowToast.getTextOfLatestToast());
        // Empty arrays refuse nothing, so no toast is added and the count stays at 2.
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
