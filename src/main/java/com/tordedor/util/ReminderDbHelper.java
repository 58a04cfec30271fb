/*
 * Static helpers for one occurrence's alarm and notification, all keyed by an int request code.
 * Every alarm call rebuilds the same broadcast Intent to AlarmReceiver through getPendingIntent,
 * so setAlarm, cancelAlarm and isAlarmSet reach the same PendingIntent when they pass the same
 * code. Removing rows is handed on to BackupValidator and ReminderAlarmScheduler.
 */
package com.tordedor.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordedor.AlarmReceiver;
import com.tordedor.model.Reminder;

/**
 * Alarms and notifications of occurrences, by request code (the occurrence id).
 */
public class ReminderDbHelper {

    /**
     * Sets the alarm of one occurrence. The same request code replaces its earlier alarm.
     */
    public static void setAlarm(Context context, int requestCode, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, the system may defer and batch set(), so setExact keeps the wakeup at
        // the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    // Cancels the alarm and its PendingIntent, so isAlarmSet gives false afterwards
    public static void cancelAlarm(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This yields the PendingIntent that setAlarm registered, since matching goes by request
        // code and the Intent's target, not by its extras.
        PendingIntent pendingIntent = getPendingIntent(context, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void cancelNotification(Context context, int requestCode) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under the id requestCode; if none is showing, nothing
        // changes.
        notificationManager.cancel(requestCode);
    }

    // Deletes the occurrence's row only; its alarm and notification are cancelled separately
    public static void removeOccurrence(Context context, int id) {
        new BackupValidator(context).deleteOccurrence(id);
    }

    // Same as ReminderAlarmScheduler.cancelReminder
    public static void removeReminder(Context context, Reminder reminder) {
        new ReminderAlarmScheduler(context).cancelReminder(reminder.getId());
    }

    public static boolean isAlarmSet(Context context, int requestCode) {
        // FLAG_NO_CREATE only looks up: a non-null result means setAlarm's PendingIntent still
        // exists and cancelAlarm has not run since.
        return getPendingIntent(context, requestCode, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static PendingIntent getPendingIntent(Context context, int requestCode, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra("requestCode", requestCode);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
