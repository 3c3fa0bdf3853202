/*
 * Turns incoming Firebase messages into system notifications that open MainActivity with the
 * message's url as an extra. onMessageReceived reads title, message and url from the data map and
 * fills a missing title or body from the notification payload. It then hands them to
 * sendNotification, which uses the channel-based builder on Android O and later and the compat
 * builder below it. Both paths take a number from a counter kept in SharedPreferences and use it
 * as both the notification id and the PendingIntent request code.
 */
package com.galdevik.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmServiceListener extends FirebaseMessagingService {
    /**
     * Static switch checked first in onMessageReceived; while it is false, incoming messages are
     * dropped and no notification is shown.
     */
    static public boolean can_receive = true;

    // 変更時にトークンを保持する
    @Override
    public void onNewToken(@NonNull String token) {
        // Only stores the token in the shared static field, where FcmTokenRefresh reads it for its
        // next upload.
        FcmTokenRefresh.token = token;
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
    @Override
    public void onMessageSent(@NonNull String msgTxt) {
        super.onMessageSent(msgTxt);
    }
    @Override
    public void onSendError(@NonNull String msgTxt, @NonNull Exception exception) {
        super.onSendError(msgTxt, exception);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if (!can_receive) return;

        try {
            Context context = getApplicationContext();
            Map<String, String> data = msg.getData();
            String title = "";
            String body = "";
            String url = "";

            if (data.containsKey("title")) title = data.get("title");
            if (data.containsKey("message")) body = data.get("message");
            if (data.containsKey("url")) url = data.get("url");

            // Data keys take priority; only a field that is still empty is filled from the
            // notification payload, so a message carrying both title and message in its data never
            // calls getNotification().
            if (title.isEmpty() || body.isEmpty()) {
                RemoteMessage.Notification notification = msg.getNotification();
                if (title.isEmpty()) title = notification.getTitle().toString();
                if (body.isEmpty()) body = notification.getBody();
            }

            // Any exception while reading or posting, including an absent notification payload
            // when a field is empty, ends in the empty catch, so that message is dropped silently.
            sendNotification(context, title, body, url);
        } catch (Exception e) {}
    }

    static public void sendNotification(Context context, String title, String message, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendNotificationOreo(context, title, message, url);
        } else {
            sendNotificationLegacy(context, title, message, url);
        }
    }

    // プッシュ通知送信 (Oreo以前用)
    static private void sendNotificationLegacy(Context context, String title, String message, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        int number = getNotificationNumbering(context);
        // The rotating number as request code keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the url of another notification still on screen,
        // unless the counter has wrapped back to its number.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, number, intent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // The compat builder only records the channel id; below Android O the priority and
        // defaults set here decide how the notification alerts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.PUSH_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.small_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(context.getResources().getColor(R.color.pushIcon));

        ((NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE)).notify(number, builder.build());
    }

    // プッシュ通知送信 (Oreo以降 通知チャンネルを作成)
    @RequiresApi(api = Build.VERSION_CODES.O)
    static private void sendNotificationOreo(Context context, String title, String message, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        int number = getNotificationNumbering(context);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, number, intent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        Notification.Builder builder = new Notification.Builder(context, Constants.PUSH_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.small_icon);
        builder.setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setColor(context.getResources().getColor(R.color.pushIcon));

        NotificationManager manager = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);

        // The channel is created only by the first notification, so its user-visible name and
        // description come from that message's title and text and keep them afterwards.
        if (manager.getNotificationChannel(Constants.PUSH_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(Constants.PUSH_CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            manager.createNotificationChannel(channel);
        }

        manager.notify(number, builder.build());
    }

    // 通知ナンバリングを取得 (1〜1000で循環)
    static private int getNotificationNumbering(Context context) {
        SharedPreferences shared = context.getSharedPreferences("FcmNotice", Context.MODE_PRIVATE);

        int number = shared.getInt("id", 1);
        // Wraps within 1 to 1000: a stored 5 returns 5 and saves 6, while a stored 1000 returns
        // 1000 and saves 1000 % 1000 + 1 = 1.
        int next = number % 1000 + 1;
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("id", next);
        editor.apply();

        return number;
    }
}
