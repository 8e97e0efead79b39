package com.melvovio.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the app's notifications, on one channel.
 */
public class Notifications {

    private static final String CHANNEL = "events";
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static NotificationCompat.Builder builder(Context context, String title, String text, int iconRes, PendingIntent content) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(iconRes).setContentTitle(title)
                .setContentText(text).setContentIntent(content).setAutoCancel(true);
    }

    /**
     * A chat message; the id is the conversation's, so a newer message replaces the older.
     */
    public static void showChatNotification(Context context, int id, String title, String body, Intent intent, int iconRes) {
        NotificationManagerCompat.from(context).notify(id,
                builder(context, title, body, iconRes, PendingIntent.getActivity(context, id, intent, FLAGS)).build());
    }

    public static void showNotification(Context context, Intent intent, String id, String title, String text, int iconRes, long when) {
        int notificationId = Integer.parseInt(id);
        NotificationCompat.Builder notification = builder(context, title, text, iconRes, PendingIntent.getActivity(context, notificationId, intent, FLAGS));
        if (when > 0) {
            notification.setWhen(when);
        }
        NotificationManagerCompat.from(context).notify(notificationId, notification.build());
    }

    /**
     * A notification with one button per action intent (a broadcast, labelled by its "title" extra).
     */
    public static void showActionNotification(Context context, int id, String title, String text, Intent[] actions, Intent content, int iconRes) {
        NotificationCompat.Builder notification = builder(context, title, text, iconRes, PendingIntent.getActivity(context, id, content, FLAGS));
        for (int i = 0; i < actions.length; i++) {
            notification.addAction(0, actions[i].getStringExtra("title"), PendingIntent.getBroadcast(context, id * 10 + i, actions[i], FLAGS));
        }
        NotificationManagerCompat.from(context).notify(id, notification.build());
    }

    public static void clear(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }
}
