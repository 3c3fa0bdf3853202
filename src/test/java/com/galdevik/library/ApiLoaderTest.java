/*
 * Tests ApiLoader against the stub server on port 8080. run registers a listener, starts the
 * loader and runs the main looper until the listener receives a body.
 */
package com.galdevik.library;

import android.webkit.CookieManager;

import com.galdevik.base.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.AppServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiLoaderTest {
    private static final String ROOT = "http://127.0.0.1:8080";
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppHost.newProcess();
        server = new AppServer(8080, List.of("HORENSO 00:11:22:33:44:55"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String run(ApiLoader loader) throws InterruptedException {
        // Stays null until delivery, so a loader that delivered null would wait the full 10 s of
        // idleUntil and return null.
        String[] result = new String[1];
        loader.registerListener(0, (l, data) -> result[0] = data);
        loader.startLoading();
        AppHost.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void postsParametersWithStoredCookiesAndDeliversTheBody() throws Exception {
        CookieManager.getInstance().setCookie(ROOT, "session=xyz");
        ApiLoader loader = new ApiLoader(RuntimeEnvironment.getApplication(), ROOT + "/pushes/update/");
        // The value holds =, &, + and %, which must be form-encoded so the server stores it
        // unchanged under the session cookie.
        loader.setParams("token", "t=9&+%");

        assertEquals("ok", run(loader));
        assertEquals("t=9&+%", server.tokens.get("session=xyz"));
    }

    @Test
    public void nullValuesAreDroppedFromBothSetters() throws Exception {
        ApiLoader loader = new ApiLoader(RuntimeEnvironment.getApplication(), ROOT + "/ble_checker/");
        loader.setParams("app_name", "HORENSO");
        // Setting null removes the earlier value, and a null map entry is skipped, which leaves
        // only the registered device for the server to report as a match.
        loader.setParams("app_name", null);
        Map<String, String> params = new HashMap<>();
        params.put("devices[0]", "00:11:22:33:44:55");
        params.put("devices[1]", null);
        loader.setParams(params);

        assertEquals("match", run(loader));
    }

    @Test
    public void failedRequestsGiveResponseCodeOrError() throws Exception {
        // A non-OK status gives ResponseCode: followed by the code; nothing listens on port 1, so
        // the connection fails and the loader gives error.
        assertEquals("ResponseCode:404", run(new ApiLoader(RuntimeEnvironment.getApplication(), ROOT + "/missing")));
        assertEquals("error", run(new ApiLoader(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/")));
    }
}
