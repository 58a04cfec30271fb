/*
 * updateReminder checks the reminder's time, repeat and advance settings and returns a code. The
 * checks fill two lists, event times and advance times. Only when every check passes are the old
 * alarms cancelled and the reminder saved again with one occurrence per list entry. For the
 * day-of-week position, setSelectedDays must be called before execute, since the worker thread
 * reads that field. showResult turns the code into a listener call on the main thread.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.R;
import com.tordedor.model.Reminder;
import com.tordedor.util.Analytics;
import com.tordedor.util.RecurrenceCalculator;
import com.tordedor.util.ReminderAlarmScheduler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reschedules a reminder. It works out the next event and an optional advance reminder per repeat
 * type, then cancels the existing alarms and saves the reminder and its occurrences.
 */
public class UpdateReminderTask extends AsyncTask<Reminder, Integer, Integer>{

    private Context context;
    private UpdateListener listener;
    private boolean[] selectedDays;

    public interface UpdateListener{
        void onScheduleError(String errorText);
        void onSuccess();
    }

    public UpdateReminderTask(Context context) {
        this.context = context;
        // The context must implement UpdateListener; otherwise the cast throws ClassCastException
        // here.
        listener = (UpdateListener) context;
    }

    // Result codes: 1 invalid time, 2 invalid remind-before, 3 no day selected, 4 error, 5 success
    protected Integer updateReminder(Reminder... reminders){
        try {
            Reminder reminder = reminders[0];
            // calendar holds the stored time; the repeating branches derive new calendars from it
            // through RecurrenceCalculator, and the day-of-week branch clones it per day.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(reminder.getTime());
            Calendar newEvent;
            int repeatPosition = reminder.getRepeatPosition();
            int repeatValue = reminder.getRepeatValue();
            // A positive advance amount asks for an advance occurrence; its unit comes from
            // remindType and is applied by RecurrenceCalculator.remindTime.
            int remindTime = reminder.getAdvanceMinutes();
            int remindType = reminder.getAdvancedPosition();
            ArrayList<Calendar> eventList = new ArrayList<>();
            ArrayList<Calendar> reminderList = new ArrayList<>();

            switch (repeatPosition){
                case 0:
                    // A one-off reminder keeps its own time, so a time in the past is refused with
                    // 1; an advance time in the past is refused with 2 even when the event itself
                    // is ahead.
                    if (!Analytics.isPast(calendar)){
                        eventList.add(calendar);
                        if (remindTime > 0){
                            Calendar before = RecurrenceCalculator.remindTime(calendar, remindTime, remindType);
                            if (!Analytics.isPast(before)){
                                reminderList.add(before);
                            } else {
                                return 2;
                            }
                        }
                    } else {
                        return 1;
                    }
                    break;

                case 1:
                    // Branches 1 to 5 differ only in which RecurrenceCalculator step computes the
                    // next event from the stored time and repeat value; none of them rejects a
                    // past event time, but each rejects a past advance time with 2.
                    newEvent = RecurrenceCalculator.nextHourly(calendar, repeatValue);
                    eventList.add(newEvent);
                    if (remindTime > 0){
                        Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                        if (!Analytics.isPast(before)){
                            reminderList.add(before);
                        } else {
                            return 2;
                        }
                    }
                    break;

                case 2:
                    newEvent = RecurrenceCalculator.nextDaily(calendar, repeatValue);
                    eventList.add(newEvent);
                    if (remindTime > 0){
                        Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                        if (!Analytics.isPast(before)){
                            reminderList.add(before);
                        } else {
                            return 2;
                        }
                    }
                    break;

                case 3:
                    newEvent = RecurrenceCalculator.nextWeekly(calendar, repeatValue);
                    eventList.add(newEvent);
                    if (remindTime > 0){
                        Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                        if (!Analytics.isPast(before)){
                            reminderList.add(before);
                        } else {
                            return 2;
                        }
                    }
                    break;

                case 4:
                    newEvent = RecurrenceCalculator.nextMonthly(calendar, repeatValue);
                    eventList.add(newEvent);
                    if (remindTime > 0){
                        Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                        if (!Analytics.isPast(before)){
                            reminderList.add(before);
                        } else {
                            return 2;
                        }
                    }
                    break;

                case 5:
                    newEvent = RecurrenceCalculator.nextYearly(calendar, repeatValue);
                    eventList.add(newEvent);
                    if (remindTime > 0){
                        Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                        if (!Analytics.isPast(before)){
                            reminderList.add(before);
                        } else {
                            return 2;
                        }
                    }
                    break;

                case 6:
                    if (selectedDays != null){
                        // selectedDays is indexed Monday first
                        int[] days = new int[]{
                                Calendar.MONDAY,
                                Calendar.TUESDAY,
                                Calendar.WEDNESDAY,
                                Calendar.THURSDAY,
                                Calendar.FRIDAY,
                                Calendar.SATURDAY,
                                Calendar.SUNDAY};
                        int count = 0;
                        for (int i = 0; i < selectedDays.length; i++){
                            if (selectedDays[i]){
                                // Each selected day works on its own clone, so setting DAY_OF_WEEK
                                // for one day never moves the base time used for the next; the day
                                // is set within the clone's week before nextWeekly computes the
                                // event.
                                Calendar dayCalendar = (Calendar) calendar.clone();
                                dayCalendar.set(Calendar.DAY_OF_WEEK, days[i]);

                                newEvent = RecurrenceCalculator.nextWeekly(dayCalendar, repeatValue);
                                eventList.add(newEvent);
                                if (remindTime > 0){
                                    Calendar before = RecurrenceCalculator.remindTime(newEvent, remindTime, remindType);
                                    if (!Analytics.isPast(before)){
                                        reminderList.add(before);
                                    } else {
                                        // A past advance time for any one day rejects the whole
                                        // edit, even if earlier days already passed.
                                        return 2;
                                    }
                                }
                            } else {
                                // count tallies unselected slots. Because the test runs inside the
                                // loop, it can equal the array length only on the last pass, so 3
                                // is returned only when every slot of a non-empty array is false.
                                count++;
                            }
                            if (selectedDays.length == count) {
                                return 3;
                            }
                        }
                    }
                    // A null selectedDays, or a repeat position outside 0 to 6, adds nothing to
                    // either list, so the reminder is saved with no occurrences.
                    break;
            }

            // Cancelling comes once the checks have passed, so a refused edit (1, 2 or 3) leaves
            // the stored reminder and its alarms as they were.
            ReminderAlarmScheduler scheduler = new ReminderAlarmScheduler(context);
            scheduler.cancelReminder(reminder.getId());

            ReminderAlarmScheduler singleScheduler = new ReminderAlarmScheduler(context, reminder);
            // saveReminder returns the id that links each saved occurrence to this reminder; the
            // same scheduler is reused, with time and type set again before each save.
            int id = singleScheduler.saveReminder();
            for (Calendar item : eventList){
                singleScheduler.setTime(item.getTimeInMillis());
                // Event occurrences are saved with type 1 and advance ones below with type 0,
                // events first.
                singleScheduler.setOccurrenceType(1);
                singleScheduler.saveOccurrence(id);
            }

            for (Calendar item : reminderList){
                singleScheduler.setTime(item.getTimeInMillis());
                singleScheduler.setOccurrenceType(0);
                singleScheduler.saveOccurrence(id);
            }

            return 5;
        }catch (Exception e){
            Analytics.logException(e);
        }
        // Any exception, whether during the checks or after the old alarms were cancelled, returns
        // 4.
        return 4;
    }

    protected void showResult(Integer resultCode) {
        super.onPostExecute(resultCode);
        // Nothing is reported when the listener or the context is null, and codes other than 1 to
        // 5 are ignored.
        if (listener != null && context != null){
            switch (resultCode){
                case 1:
                    listener.onScheduleError(context.getResources().getString(R.string.invalid_time));
                    break;
                case 2:
                    listener.onScheduleError(context.getResources().getString(R.string.invalid_remind_before));
                    break;
                case 3:
                    listener.onScheduleError(context.getResources().getString(R.string.invalid_days_of_week));
                    break;
                case 4:
                    listener.onScheduleError(context.getResources().getString(R.string.error_update));
                    break;
                case 5:
                    listener.onSuccess();
                    break;
            }
        }
    }

    /**
     * Read only for repeat position 6. Index i maps to days[i], so more than seven flags ends in
     * an exception and code 4. The array is stored as passed, not copied.
     */
    public void setSelectedDays(boolean[] selectedDays) {
        this.selectedDays = selectedDays;
    }

    /**
     * The worker thread runs updateReminder, and onPostExecute hands its code to showResult on the
     * main thread.
     */
    @Override
    protected Integer doInBackground(Reminder... params) {
        return updateReminder(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }
}
