/*
 * Cancels and removes every stored occurrence of one reminder on a worker thread, then sets the
 * reminder's status to 1, and tells the launching context whether all of it ran without an
 * exception.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.model.Occurrence;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderDbHelper;

import java.util.ArrayList;

public class DeleteRemindersTask extends AsyncTask<Integer, Integer, Exception>{

    private Context context;
    private BackupValidator dbHelper;
    private DeleteListener listener;

    public interface DeleteListener {
        public void onFinished(boolean success);
    }

    public DeleteRemindersTask(Context context) {
        this.context = context;
        // The database helper is built at construction, and the context must implement
        // DeleteListener for the cast below to succeed.
        dbHelper = new BackupValidator(context);
        listener = (DeleteListener) context;
    }

    protected Exception completeReminder(Integer... ids) {
        Exception exc = null;
        try {
            ArrayList<Occurrence> occurrenceList = dbHelper.getOccurrences(ids[0]);
            for (Occurrence occurrence : occurrenceList) {
                // For each occurrence the alarm, the stored occurrence and the notification are
                // cleared in that order, keyed by the occurrence id.
                ReminderDbHelper.cancelAlarm(context, occurrence.getId());
                ReminderDbHelper.removeOccurrence(context, occurrence.getId());
                ReminderDbHelper.cancelNotification(context, occurrence.getId());
            }
            // The status changes only after every occurrence is handled; an exception on any of
            // them skips it and reports false.
            dbHelper.updateStatus(ids[0], 1);
        }catch (Exception e){
            exc = e;
            Analytics.logException(exc);
        }
        return exc;
    }

    protected void notifyResult(Exception exc) {
        super.onPostExecute(exc);
        if (listener != null){
            if (exc != null){
                listener.onFinished(false);
            } else {
                listener.onFinished(true);
            }
        }
    }

    @Override
    protected Exception doInBackground(Integer... params) {
        return completeReminder(params);
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }
}
