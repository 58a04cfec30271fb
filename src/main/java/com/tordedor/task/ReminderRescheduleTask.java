/*
 * Scans stored reminders in the background for one with status 0 whose request code has no
 * registered alarm. If it finds one, it starts BootService from the main thread.
 */
package com.tordedor.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tordedor.BootService;
import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderDbHelper;

import java.util.List;

public class ReminderRescheduleTask extends AsyncTask<Integer, Void, Boolean> {
    private Context context;
    private BackupValidator reminderStore;

    public ReminderRescheduleTask(Context context) {
        this.context = context;
        reminderStore = new BackupValidator(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        return checkReminders(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCheckResult(result);
    }

    // True when a reminder with status 0 has no alarm registered
    protected Boolean checkReminders(Integer... params) {
        try {
            List<Reminder> reminders = reminderStore.getReminders();
            // Stops at the first reminder without an alarm; an empty store gives false.
            for (Reminder reminder : reminders) {
                if (reminder.getStatus() == 0) {
                    if (!ReminderDbHelper.isAlarmSet(context, reminder.getRequestCode())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // Failures are logged and treated as nothing to do, so no service is started.
            Analytics.logException(e);
        }
        return false;
    }

    protected void onCheckResult(Boolean result) {
        super.onPostExecute(result);

        // result cannot be null here, because checkReminders returns only true or false.
        if (result) {
            Intent intent = new Intent(context, BootService.class);
            context.startService(intent);
        }
    }
}
