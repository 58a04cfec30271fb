/*
 * Loads the active or the archived reminder list on a worker thread and passes it to the listener
 * given at construction.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;

import java.util.ArrayList;

public class LoadRemindersTask extends AsyncTask<Integer, Integer, ArrayList<Reminder>>{

    private BackupValidator dbHelper;
    private ArrayList<Reminder> reminders;
    private RemindersListener listener;
    private Context context;

    public interface RemindersListener {
        void onLoaded(ArrayList<Reminder> reminders);
    }

    public LoadRemindersTask(Context context, RemindersListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected ArrayList<Reminder> loadReminders(Integer... params){
        try {
            // Code 1 selects active and 2 archived reminders; any other code returns the empty
            // list made in onPreExecute, as does an exception thrown before assignment.
            if (params[0] == 1){
                reminders = dbHelper.getActiveReminders();
            } else if (params[0] == 2){
                reminders = dbHelper.getArchivedReminders();
            }
        }catch (Exception e){
            Analytics.logException(e);
        }
        return reminders;
    }

    protected void notifyResult(ArrayList<Reminder> result) {
        super.onPostExecute(result);
        if (listener != null){
            listener.onLoaded(result);
        }
    }

    @Override
    protected ArrayList<Reminder> doInBackground(Integer... code) {
        return loadReminders(code);
    }

    @Override
    protected void onPostExecute(ArrayList<Reminder> reminders) {
        notifyResult(reminders);
    }

    /**
     * execute runs onPreExecute before doInBackground, so the helper and the empty list exist by
     * the time loadReminders needs them; calling loadReminders without it would meet a null
     * helper.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dbHelper = new BackupValidator(context);
        reminders = new ArrayList<>();
    }
}
