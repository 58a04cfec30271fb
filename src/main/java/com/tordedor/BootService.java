package com.tordedor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tordedor.model.Occurrence;
import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderAlarmScheduler;
import com.tordedor.util.ReminderDbHelper;

import java.util.Calendar;

/**
 * Sets the alarm of every stored occurrence of an active reminder, after a boot or a restore
 * ("isRestore"; handled the same way). A past occurrence of a repeating reminder first moves to
 * its next time; a past one-time occurrence is left.
 */
public class BootService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            BackupValidator dbHelper = new BackupValidator(this);
            ReminderAlarmScheduler scheduler = new ReminderAlarmScheduler(this);
            for (Occurrence occurrence : dbHelper.getOccurrences()) {
                Reminder reminder = dbHelper.getReminder(occurrence.getReminderId());
                if (reminder.getStatus() == 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(occurrence.getTime());
                    // a past one-time occurrence is left without an alarm
                    if (Analytics.isPast(calendar) && !scheduler.moveToNextTime(occurrence, reminder)) {
                        continue;
                    }
                    ReminderDbHelper.setAlarm(this, occurrence.getId(), occurrence.getTime());
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
