/*
 * Runs a backup or a restore of the given file off the main thread, then tells the listener on the
 * main thread whether it finished without an exception. For a restore, the stored occurrences are
 * read first so their alarms and notifications can be cancelled once the restored data is in
 * place.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.model.Occurrence;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ExternalStorage;
import com.tordedor.util.ReminderDbHelper;

import java.io.File;
import java.util.ArrayList;

public class BackupTask extends AsyncTask<File, Void, Exception> {
    private BackupListener listener;
    private Context context;
    private String action;

    public BackupTask(Context context, BackupListener listener, String action) {
        this.context = context;
        this.listener = listener;
        this.action = action;
    }

    @Override
    protected Exception doInBackground(File... params) {
        return runFileAction(params);
    }

    @Override
    protected void onPostExecute(Exception result) {
        notifyResult(result);
    }

    protected Exception runFileAction(File... params) {
        try {
            // Actions are matched ignoring case. Any other action does nothing and is reported as
            // success.
            if (action.equalsIgnoreCase("BACKUP")) {
                ExternalStorage.backup(params[0]);
            } else if (action.equalsIgnoreCase("RESTORE")) {
                BackupValidator reminderStore = new BackupValidator(context);
                // This read must come before restore runs, since afterwards the store holds the
                // restored data instead of the ids that were scheduled.
                ArrayList<Occurrence> alarmList = reminderStore.getOccurrences();

                ExternalStorage.restore(params[0]);

                // Alarms of the data that was replaced by the restore are cancelled
                for (Occurrence alarm : alarmList) {
                    ReminderDbHelper.cancelAlarm(context, alarm.getId());
                    ReminderDbHelper.cancelNotification(context, alarm.getId());
                }
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    protected void notifyResult(Exception result) {
        super.onPostExecute(result);
        if (listener != null) {
            // An empty params array fails at params[0] and is reported as failure.
            listener.onBackupFinished(action, (result == null));
        }
    }

    public interface BackupListener {
        void onBackupFinished(String action, boolean success);
    }
}
