/*
 * Checks that a token from onNewToken is posted later to the stub server along with the WebView's
 * cookies. The server stores tokens keyed by cookie string.
 */
package com.galdevik.base;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.AppServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void newTokenIsPostedWithTheWebViewCookiesOnTheNextRound() throws Exception {
        AppServer server = new AppServer(8080, List.of());
        try {
            MainActivity activity = AppHost.launch();
            CookieManager.getInstance().setCookie(activity.getString(R.string.root_url), "session=abc");
            Robolectric.setupService(FcmServiceListener.class).onNewToken("token-1");

            // The post is not made inside onNewToken, so the test polls the main looper for up to
            // 10 s until it arrives.
            AppHost.idleUntil(() -> server.tokens.containsKey("session=abc"));
            assertEquals("token-1", server.tokens.get("session=abc"));
        } finally {
            server.stop();
        }
    }
}
