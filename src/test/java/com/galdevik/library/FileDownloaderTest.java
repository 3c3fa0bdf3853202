/*
 * Runs FileDownloader inside a Robolectric activity and checks three things: how a file name is
 * taken from a URL, that proc queues a request with the download manager, and how a completion
 * broadcast becomes a callback chosen by that request's status.
 */
package com.galdevik.library;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Activity activity;
    private ShadowDownloadManager manager;
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Each callback appends a fixed word, so the list holds the outcomes in the order they
     * arrived; permissionDenid would add denied.
     */
    private final FileDownloader.Callbacks record = new FileDownloader.Callbacks() {
        public void success() { outcomes.add("success"); }
        public void failed() { outcomes.add("failed"); }
        public void permissionDenid() { outcomes.add("denied"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Sends the download-complete broadcast for the given id, then idles the main looper so that
     * receivers run before the next assertion.
     */
    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileNameIsTheLastSegmentAfterSlashOrUnderscoreDecoded() {
        FileDownloader downloader = new FileDownloader(activity);
        assertEquals("report.pdf", downloader.getFileName("http://h/files/report.pdf"));
        // The last segment is a_b%20c.pdf; the part after the underscore is b%20c.pdf, and
        // decoding %20 gives b c.pdf.
        assertEquals("b c.pdf", downloader.getFileName("http://h/files/a_b%20c.pdf"));
        // A URL that ends in a slash has an empty last segment, so undefined.txt comes back.
        assertEquals("undefined.txt", downloader.getFileName("http://h/files/"));
    }

    @Test
    public void completionReportsSuccessOrFailureAndAnUnknownDownloadAsFailure() {
        FileDownloader downloader = new FileDownloader(activity, record, DownloadManager.Request.NETWORK_WIFI);
        assertTrue(downloader.proc("http://h/files/a.pdf"));
        assertTrue(downloader.proc("http://h/files/b.pdf"));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(manager.getRequest(0)).getAllowedNetworkTypes());
        shadowOf(manager.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(manager.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);

        // Ids follow enqueue order from 0, as getRequest(0) and getRequest(1) show, so 0 is a.pdf
        // and 1 is b.pdf; id 99 was never queued and still reports failed.
        complete(0);
        complete(1);
        complete(99);
        assertEquals(List.of("success", "failed", "failed"), outcomes);
    }

    @Test
    public void withoutCallbacksOutcomesReachNoOne() {
        FileDownloader downloader = new FileDownloader(activity);
        assertTrue(downloader.proc("http://h/files/a.pdf"));
        complete(0);
        // With no callbacks, the completion must pass without error, and there is still exactly
        // one request.
        assertEquals(1, manager.getRequestCount());
    }
}
