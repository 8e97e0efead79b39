package com.melvovio.app.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the app's notifications, on one channel, now or (reminders) at a set time.
 */
public class Notifications {

    private static final String CHANNEL = "events";
    /**
     * With UPDATE_CURRENT, a request with the same request code replaces the older extras. Apps
     * targeting Android 12 or later must state mutability, which IMMUTABLE does.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static NotificationCompat.Builder builder(Context context, String title, String text, int iconRes, PendingIntent content) {
        // Channels exist from API 26 on. Creating an existing channel again changes only its name,
        // so it is safe to run before every notification.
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
        // The id must be a decimal int string, or parseInt throws NumberFormatException. It serves
        // as both notification id and request code.
        int notificationId = Integer.parseInt(id);
        NotificationCompat.Builder notification = builder(context, title, text, iconRes, PendingIntent.getActivity(context, notificationId, intent, FLAGS));
        // Zero or less keeps the builder's default timestamp.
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
            // Request code id*10+i gives each button its own broadcast, so id 7 uses 70, 71 and
            // 72. The codes stay distinct from other ids only while there are at most ten actions.
            notification.addAction(0, actions[i].getStringExtra("title"), PendingIntent.getBroadcast(context, id * 10 + i, actions[i], FLAGS));
        }
        NotificationManagerCompat.from(context).notify(id, notification.build());
    }

    public static void clear(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Shows the notification at triggerAtMillis, through an alarm (within a minute after it). The
     * id, a number, names the reminder: a later schedule with it replaces this one.
     */
    public static void schedule(Context context, Intent intent, String id, String title, String text, int iconRes, long triggerAtMillis) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, 60000,
                reminder(context, intent, id, title, text, iconRes, triggerAtMillis));
    }

    /**
     * Drops the reminder scheduled under the id; the other arguments do not matter.
     */
    public static void cancel(Context context, Intent intent, String id, String title, String text, int iconRes, long triggerAtMillis) {
        // Rebuilt with the same request code and receiver, so it matches the scheduled
        // PendingIntent; extras play no part in matching.
        PendingIntent reminder = reminder(context, intent, id, title, text, iconRes, triggerAtMillis);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(reminder);
        // The PendingIntent itself is cancelled too, so a later lookup does not return the old
        // one.
        reminder.cancel();
    }

    private static PendingIntent reminder(Context context, Intent intent, String id, String title, String text, int iconRes, long when) {
        Intent reminder = new Intent(context, ReminderReceiver.class).putExtra("intent", intent).putExtra("id", id)
                .putExtra("title", title).putExtra("text", text).putExtra("icon", iconRes).putExtra("when", when);
        return PendingIntent.getBroadcast(context, Integer.parseInt(id), reminder, FLAGS);
    }

    /**
     * Posts a scheduled reminder when its alarm goes off; a tap on it starts the scheduled intent.
     */
    public static class ReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent reminder) {
            // The scheduled time becomes the notification's timestamp, not the moment the alarm
            // actually fired.
            showNotification(context, (Intent) reminder.getParcelableExtra("intent"), reminder.getStringExtra("id"),
                    reminder.getStringExtra("title"), reminder.getStringExtra("text"), reminder.getIntExtra("icon", 0),
                    reminder.getLongExtra("when", 0));
        }
    }
}
