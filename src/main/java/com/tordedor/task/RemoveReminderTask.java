/*
 * Deletes a single reminder through ReminderDbHelper on a worker thread and reports to the
 * launching context, which must implement RemoveListener, whether it finished without an
 * exception.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.ReminderDbHelper;

public class RemoveReminderTask extends AsyncTask<Reminder, Integer, Exception>{

    private Context context;
    private RemoveListener listener;

    public interface RemoveListener{
        void onResult(boolean canceled);
    }

    public RemoveReminderTask(Context context) {
        this.context = context;
        listener = (RemoveListener) context;
    }

    protected Exception removeReminder(Reminder... items){
        Exception exc = null;
        try {
            Reminder reminder = items[0];
            // Only the first reminder passed to execute is removed; an exception is logged and
            // returned, not rethrown.
            ReminderDbHelper.removeReminder(context, reminder);
        } catch (Exception e) {
            exc = e;
            Analytics.logException(exc);
        }
        return exc;
    }

    protected void notifyResult(Exception exc) {
        super.onPostExecute(exc);
        if (listener != null){
            // A returned exception maps to false and null to true.
            if (exc != null){
                listener.onResult(false);
            } else {
                listener.onResult(true);
            }
        }
    }

    @Override
    protected Exception doInBackground(Reminder... params) {
        return removeReminder(params);
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }
}
