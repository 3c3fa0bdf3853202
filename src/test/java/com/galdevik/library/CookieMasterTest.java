/*
 * Checks that cookies set for one URL come back from get as a map from name to value, with an
 * empty value kept.
 */
package com.galdevik.library;

import com.galdevik.base.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CookieMasterTest {
    @Test
    public void storedCookiesComeBackAsAMap() {
        AppHost.newProcess();
        String url = "http://127.0.0.1:8080/";
        assertTrue(new CookieMaster().get(url).isEmpty());
        CookieMaster.set(url, "a=1");
        // The value is split at the first equals sign only, so b=2=3 gives name b and value 2=3.
        CookieMaster.set(url, "b=2=3");
        CookieMaster.set(url, "c=");
        assertEquals(Map.of("a", "1", "b", "2=3", "c", ""), new CookieMaster().get(url));
    }
}
