/*
 * Imports contacts' dates as yearly reminders on a worker thread while a progress dialog counts
 * them. createReminders turns each contact into a Reminder, buildReminders saves each one with a
 * yearly occurrence and publishes its position, and showResult dismisses the dialog and maps the
 * result code to a listener call. The dialog is shown from the constructor, so it is up before
 * execute is called and stays until onPostExecute.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.R;
import com.tordedor.model.Contact;
import com.tordedor.model.Holiday;
import com.tordedor.model.Reminder;
import com.tordedor.ui.ProgressDialog;
import com.tordedor.util.Analytics;
import com.tordedor.util.BirthdayDateHelper;
import com.tordedor.util.RecurrenceCalculator;
import com.tordedor.util.ReminderAlarmScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthdayImportTask extends AsyncTask<List<Contact>, Integer, Integer>{

    private Context context;
    private ImportListener listener;
    private ProgressDialog progressDialog;

    public interface ImportListener{
        void onSuccess();
        void onError(String message);
    }

    public BirthdayImportTask(Context context, ImportListener listener){
        this.context = context;
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.show();
    }

    /**
     * Builds one reminder per contact. Event type 1 becomes an anniversary of reminder type 1 and
     * event type 3 a birthday of reminder type 0. Any other event type keeps the Reminder defaults
     * for name and type.
     */
    private List<Reminder> createReminders(List<Contact> birthdays){
        List<Reminder> reminders = new ArrayList<>();
        // One helper and one holiday list serve every contact, so the holidays are fetched once
        // per import.
        BirthdayDateHelper helper = new BirthdayDateHelper();
        List<Holiday> holidays = helper.getHolidays();
        for (int i = 0; i < birthdays.size(); i++){
            Reminder reminder = new Reminder();
            switch (birthdays.get(i).getEventType()){
                case 1:
                    reminder.setName(birthdays.get(i).getName() + " Anniversary");
                    reminder.setType(1);
                    break;
                case 3:
                    reminder.setName(birthdays.get(i).getName() + " Birthday");
                    reminder.setType(0);
                    break;
            }
            Calendar calendar = helper.getNextDate(birthdays.get(i).getDate(), holidays);
            // The next date is set to 09:00; seconds and milliseconds keep whatever getNextDate
            // returned.
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            reminder.setTime(calendar.getTimeInMillis());
            reminder.setMessage("");
            // Position 5 with value 1 matches the yearly branch of UpdateReminderTask, and zero
            // advance minutes is what that task treats as no advance reminder.
            reminder.setRepeatPosition(5);
            reminder.setRepeatValue(1);
            reminder.setAdvanceMinutes(0);
            reminder.setAdvancedPosition(0);
            reminders.add(reminder);
        }
        return reminders;
    }

    // Result codes: 5 on success, 4 on error
    protected Integer buildReminders(List<Contact>... values) {
        try{
            // Only the first list passed to execute is read. Any exception, from building or from
            // any save, ends the loop and returns 4, and reminders saved before it stay saved.
            List<Reminder> reminders = createReminders(values[0]);
            Calendar calendar;
            ReminderAlarmScheduler scheduler;
            int reminderPosition = 0;
            int reminderId;
            for (Reminder reminder : reminders){
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminder.getTime());
                // The occurrence time comes from nextYearly, applied to the reminder's time with
                // its repeat value of 1; occurrence type 1 is the event kind, as in
                // UpdateReminderTask.
                calendar = RecurrenceCalculator.nextYearly(calendar, reminder.getRepeatValue());
                scheduler = new ReminderAlarmScheduler(context, reminder);
                reminderId = scheduler.saveReminder();
                scheduler.setTime(calendar.getTimeInMillis());
                scheduler.setOccurrenceType(1);
                scheduler.saveOccurrence(reminderId);
                reminderPosition++;
                // Sends position and total, so three contacts give (1, 3), (2, 3) and (3, 3);
                // onProgressUpdate forwards these to the dialog.
                publishProgress(reminderPosition, reminders.size());
            }
            return 5;
        }catch (Exception e){
            Analytics.logException(e);
        }
        return 4;
    }

    protected void showResult(Integer result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any callback, and nothing is reported when the listener
        // or the context is null.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        if (listener != null){
            if (context != null){
                // buildReminders returns only 4 or 5; codes 1 to 3 are the validation codes shared
                // with UpdateReminderTask, and any other value is ignored.
                switch (result){
                    case 1:
                        listener.onError(context.getResources().getString(R.string.invalid_time));
                        break;
                    case 2:
                        listener.onError(context.getResources().getString(R.string.invalid_remind_before));
                        break;
                    case 3:
                        listener.onError(context.getResources().getString(R.string.invalid_days_of_week));
                        break;
                    case 4:
                        listener.onError(context.getResources().getString(R.string.error_add));
                        break;
                    case 5:
                        listener.onSuccess();
                        break;
                }
            }
        }
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null){
            // values[0] is the count done and values[1] the total, in the order publishProgress
            // sends them.
            progressDialog.setProgress(values[0], values[1]);
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute and onProgressUpdate on
     * the main thread, so the save loop stays off the UI while dialog updates stay on it.
     */
    @Override
    protected Integer doInBackground(List<Contact>... params) {
        return buildReminders(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
