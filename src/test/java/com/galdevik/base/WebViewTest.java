/*
 * Robolectric tests of MainActivity's WebView handling: which URLs load inside, open outside or
 * download, plus the error page, back button, file chooser, URLs passed in intents, and the push
 * switch. Two custom shadows supply WebView and DownloadManager behaviour that the tests need.
 * Each test launches a fresh activity in @Before.
 */
package com.galdevik.base;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The bundled asset that failed loads are sent to.
     */
    private static final String ERROR_URL = "file:///android_asset/error.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView wv;
    private String root;

    /** The WebView engine's part that Robolectric lacks: its handler, and the focused link's href. */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * Static, so a value set by one test remains for later tests that use this shadow.
         */
        static String focusedHref;

        @Implementation
        protected Handler getHandler() {
            // Gives the WebView a handler on the main looper, so code that asks the WebView for
            // its handler gets a working one.
            return new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void requestFocusNodeHref(Message href) {
            // Puts the href into the message's data bundle under the key url, where the new-window
            // handling is expected to read it.
            href.getData().putString("url", focusedHref);
        }
    }

    /** A device that refuses to queue the download. */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Throwing here makes every enqueue fail with a SecurityException, the case
            // refusedQueueingOpensTheAppSettings checks.
            throw new SecurityException("no permission");
        }
    }

    @Before
    public void launch() {
        controller = AppHost.launch(null);
        activity = controller.get();
        wv = activity.findViewById(R.id.main_wv);
        root = activity.getString(R.string.root_url);
        // Clears anything launch itself started, so nextStarted only sees what each test triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    private WebViewClient client() {
        return shadowOf(wv).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers; only the URL differs between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(shadows = EngineWebView.class)
    public void ownUrlsLoadForeignOnesAndNewWindowsOpenOutsideAndErrorsShowTheErrorPage() {
        String own = root + "/consumer/home/";
        // False means the WebView loads the app's own page itself, and no outside activity starts.
        assertFalse(client().shouldOverrideUrlLoading(wv, request(own)));
        assertNull(nextStarted());

        // A foreign host is handed to an ACTION_VIEW intent, and true stops the WebView from
        // loading it.
        assertTrue(client().shouldOverrideUrlLoading(wv, request("https://other.example/page")));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());
        // Adding 0 to root_url turns its port into a longer, different one, so a URL that begins
        // with the root string still opens outside.
        assertTrue(client().shouldOverrideUrlLoading(wv, request(root + "0/x")));
        assertEquals(root + "0/x", nextStarted().getDataString());

        EngineWebView.focusedHref = "https://other.example/blank";
        // onCreateWindow opens the focused link's href outside and returns false, so no window is
        // created in the app.
        assertFalse(shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, null));
        assertEquals("https://other.example/blank", nextStarted().getDataString());

        // A load error shows the error page; following the error page's own URL then reloads the
        // page that failed.
        client().onReceivedError(wv, request(own), null);
        assertEquals(ERROR_URL, shadowOf(wv).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(wv, request(ERROR_URL)));
        assertEquals(own, shadowOf(wv).getLastLoadedUrl());

        // An SSL error also shows the error page, even with a null handler and error.
        client().onReceivedSslError(wv, null, null);
        assertEquals(ERROR_URL, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenTwoPressesWithin2400msFinish() {
        // With history, back steps back once.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        shadowOf(wv).setCanGoBack(false);
        // With no history, the first press only shows the exit toast. Once 2400 ms have passed,
        // the next press only shows the toast again, and the press straight after it finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("もう一度押すと、アプリが終了します。", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownFilesUrlsAndLongPressedImagesAreQueuedIntoDownloads() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // URLs under the files path are taken from the WebView and queued, with the last path
        // segment used as the file name in the public Downloads folder.
        assertTrue(client().shouldOverrideUrlLoading(wv, request(root + "/files/report.pdf")));
        assertEquals("ダウンロード開始", ShadowToast.getTextOfLatestToast());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(downloads, "report.pdf")), shadowOf(shadowOf(manager).getRequest(0)).getDestination());

        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the first queued request in the shadow manager; marking it successful and
        // broadcasting completion gives the completion toast once the looper runs.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ダウンロード完了", ShadowToast.getTextOfLatestToast());

        // Long-pressing an image gives a one-item context menu, and choosing that item queues a
        // second request titled with the image's file name.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, root + "/files/photo.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        wv.createContextMenu(menu);
        assertEquals("この画像をダウンロードする", menu.getItem(0).getTitle());
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals("photo.png", shadowOf(shadowOf(manager).getRequest(1)).getTitle());
    }

    @Test
    @Config(shadows = RefusingDownloadManager.class)
    public void refusedQueueingOpensTheAppSettings() {
        // When queueing fails, the app's settings page opens for this package, and the URL is
        // still reported as handled.
        assertTrue(client().shouldOverrideUrlLoading(wv, request(root + "/files/report.pdf")));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galdevik.base", settings.getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileInputOpensTheChooserAndHandsThePickedUriOrNullToThePage() {
        // Slot 1 starts as an empty array, so the final assertNull shows the callback really ran
        // with null and was not simply skipped.
        Uri[][] received = new Uri[2][];
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(wv, value -> received[0] = value, null));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser uses request code 1001 and wraps a camera capture that has an output Uri,
        // with a GET_CONTENT picker offered as an initial intent.
        assertEquals(1001, chooser.requestCode);
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Intent picker = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri picked = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        received[1] = new Uri[0];
        chrome.onShowFileChooser(wv, value -> received[1] = value, null);
        // A cancelled chooser gives the page null instead of an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[1]);
    }

    @Test
    public void urlFromANotificationOrALinkLoadsOnceWhenUnderRootUrl() {
        String page = root + "/chats/talk/3/";
        // The url extra is read on resume. Resuming again without a new intent does not reload it,
        // so the /other/ page stays.
        controller.newIntent(new Intent().putExtra("url", page)).pause().resume();
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());

        wv.loadUrl(root + "/other/");
        controller.pause().resume();
        assertEquals(root + "/other/", shadowOf(wv).getLastLoadedUrl());

        String linked = root + "/consumer/news/";
        // A link in the custom scheme carries the target page encoded in its url query parameter.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horenso://open?url=" + Uri.encode(linked)))).pause().resume();
        assertEquals(linked, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void onlyUrlsWithRootUrlsSchemeHostAndPortAreOpened() {
        // Rejected in turn: a user-info trick that changes the host, a different port, a different
        // scheme and a different host. Each leaves the start page loaded, and the URL is used as
        // the assertion message.
        for (String url : new String[]{root + "@evil.example/x", "http://127.0.0.1:80800/x", "https://127.0.0.1:8080/x", "https://other.example/"}) {
            controller.newIntent(new Intent().putExtra("url", url)).pause().resume();
            assertEquals(url, root + "/consumer/appSetup/1/", shadowOf(wv).getLastLoadedUrl());
        }
    }

    @Test
    public void viewerFilesLoadAndAChatTalkPageSwitchesPushReceivingOff() {
        // URLs under the viewer path load in the WebView, and no download is queued.
        assertFalse(client().shouldOverrideUrlLoading(wv, request(root + "/viewer/files/a.pdf")));
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // Moving from a chat talk page to another page turns the static push switch off and then
        // on again.
        assertFalse(client().shouldOverrideUrlLoading(wv, request(root + "/chats/talk/3/")));
        assertFalse(FcmServiceListener.can_receive);
        assertFalse(client().shouldOverrideUrlLoading(wv, request(root + "/chats/")));
        assertTrue(FcmServiceListener.can_receive);
    }
}
