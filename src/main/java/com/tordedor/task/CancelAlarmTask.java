/*
 * Cancels one reminder's alarms on a worker thread and reports to the launching context whether it
 * worked; the context must implement CancelListener or the constructor's cast throws.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.util.Analytics;
import com.tordedor.util.ReminderAlarmScheduler;

public class CancelAlarmTask extends AsyncTask<Integer, Integer, Exception>{

    private Context context;
    private CancelListener listener;

    public interface CancelListener {
        void onResult(boolean canceled);
    }

    public CancelAlarmTask(Context context) {
        this.context = context;
        listener = (CancelListener) context;
    }

    protected Exception cancelReminder(Integer... ids) {
        Exception exc = null;
        try {
            // Only the first id is used. A thrown exception is logged and returned rather than
            // rethrown, and notifyResult turns null into true and non-null into false.
            new ReminderAlarmScheduler(context).cancelReminder(ids[0]);
        }catch (Exception e){
            exc = e;
            Analytics.logException(exc);
        }
        return exc;
    }

    protected void notifyResult(Exception e) {
        super.onPostExecute(e);
        if (listener != null){
            if (e != null){
                listener.onResult(false);
            } else {
                listener.onResult(true);
            }
        }
    }

    @Override
    protected Exception doInBackground(Integer... params) {
        return cancelReminder(params);
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }
}
