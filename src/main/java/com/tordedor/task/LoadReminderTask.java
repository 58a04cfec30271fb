/*
 * Reads one reminder by id on a worker thread and hands it to the launching context, which must
 * implement LoadListener.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;

public class LoadReminderTask extends AsyncTask<Integer, Integer, Reminder>{

    private BackupValidator dbHelper;
    private LoadListener listener;

    public interface LoadListener {
        public void onLoaded(Reminder reminder);
    }

    public LoadReminderTask(Context context) {
        dbHelper = new BackupValidator(context);
        listener = (LoadListener) context;
    }

    protected Reminder loadReminder(Integer... ids){
        Reminder reminder = null;
        try {
            int id = ids[0];
            // Only the first id is read; a failed lookup is logged and leaves the result null.
            reminder = dbHelper.getReminder(id);
        }catch (Exception e){
            Analytics.logException(e);
        }
        return reminder;
    }

    protected void notifyResult(Reminder reminder) {
        super.onPostExecute(reminder);
        // A null result produces no callback, so on failure the listener is never told.
        if (reminder != null){
            listener.onLoaded(reminder);
        }
    }

    @Override
    protected Reminder doInBackground(Integer... params) {
        return loadReminder(params);
    }

    @Override
    protected void onPostExecute(Reminder reminder) {
        notifyResult(reminder);
    }

    /**
     * Only calls the superclass; the helper is already built in the constructor.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
