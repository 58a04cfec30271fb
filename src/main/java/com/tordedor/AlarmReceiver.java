package com.tordedor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.tordedor.model.Occurrence;
import com.tordedor.model.Reminder;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderAlarmScheduler;
import com.tordedor.util.ReminderDbHelper;

/**
 * The target of every alarm. It shows the reminder's notification (id = request code) and moves a
 * repeating reminder's occurrence to its next time, setting its alarm again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = intent.getIntExtra("requestCode", 0);
        BackupValidator dbHelper = new BackupValidator(context);
        Occurrence occurrence = dbHelper.getOccurrence(requestCode);
        // the occurrence was removed after its alarm went off
        if (occurrence == null) {
            return;
        }
        Reminder reminder = dbHelper.getReminder(occurrence.getReminderId());

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode,
                new Intent(context, ReminderListTabsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(reminder.getName())
                .setContentText(reminder.getMessage())
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(requestCode, builder.build());

        if (new ReminderAlarmScheduler(context).moveToNextTime(occurrence, reminder)) {
            ReminderDbHelper.setAlarm(context, requestCode, occurrence.getTime());
        }
    }
}
