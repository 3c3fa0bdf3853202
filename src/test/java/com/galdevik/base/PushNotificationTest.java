/*
 * Tests how FcmServiceListener.onMessageReceived turns pushes into notifications, read back
 * through the shadow NotificationManager. Messages are built from flat key and value pairs. The
 * tests also cover the static receive switch that MainActivity flips and the notification id
 * counter kept in SharedPreferences.
 */
package com.galdevik.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private FcmServiceListener service;
    private NotificationManager manager;
    private ShadowNotificationManager notices;

    @Before
    public void setUp() {
        // Resets the static receive switch to true, so a previous test that left it off cannot
        // hide notifications here.
        AppHost.newProcess();
        service = Robolectric.setupService(FcmServiceListener.class);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notices = shadowOf(manager);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushBecomesANotificationThatOpensMainActivityAtItsUrl() {
        service.onMessageReceived(message("title", "New post", "message", "Hello", "url", "http://127.0.0.1:8080/chats/"));
        // With fresh preferences, the first notification gets id 1.
        Notification notice = notices.getNotification(1);
        assertEquals("New post", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("horenso", notice.getChannelId());
        // The channel is expected to carry the title of the first message as its name.
        assertEquals("New post", manager.getNotificationChannel("horenso").getName());
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/chats/", opens.getStringExtra("url"));
    }

    @Test
    public void withoutDataFieldsTheNotificationPartIsShownAndWithNeitherNothing() {
        // The gcm.n keys make up the notification part of an FCM message; without title and
        // message data fields, its body is what gets shown.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Notice", "gcm.n.body", "Body"));
        assertEquals("Body", notices.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // A message with neither data fields nor a notification part posts nothing, so the count
        // stays at 1.
        service.onMessageReceived(message("other", "x"));
        assertEquals(1, notices.size());
    }

    @Test
    public void nothingIsShownWhileAChatTalkPageIsOpenUntilTheScreenIsLeft() {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        WebView wv = controller.get().findViewById(R.id.main_wv);
        // Opening a chat talk page turns receiving off; pausing the activity turns it back on, so
        // the second push is shown.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8080/chats/talk/3/");
        service.onMessageReceived(message("title", "t", "message", "m"));
        assertEquals(0, notices.size());
        controller.pause();
        service.onMessageReceived(message("title", "t", "message", "m"));
        assertEquals(1, notices.size());
    }

    @Test
    public void numbersRunFrom1To1000AndRoundAgain() {
        // With the stored counter at 1000, the first message takes id 1000 and the second wraps to
        // 1 rather than 1001.
        service.getSharedPreferences("FcmNotice", Context.MODE_PRIVATE).edit().putInt("id", 1000).commit();
        service.onMessageReceived(message("title", "a", "message", "1"));
        service.onMessageReceived(message("title", "b", "message", "2"));
        assertEquals("a", notices.getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", notices.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
