/*
 * Runs in the background, computing the main alarm times of one reminder for its repeat type and
 * an earlier time for each when an advance is set. It then saves the reminder and one occurrence
 * per time. Validation codes 1 to 3 are returned before anything is saved. The creating context
 * must implement ScheduleListener, which receives onScheduled or a string-resource error message
 * on the main thread. For the weekday repeat type, setSelectedDays must be called before execute.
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
 * Turns a reminder into its main and advance alarm times and validates them. It then schedules all
 * of them under the reminder id from ReminderAlarmScheduler.
 */
public class ReminderScheduleTask extends AsyncTask<Reminder, Void, Integer> {
    private Context context;
    /**
     * Read only for repeat type 6 and indexed Monday first, so index 0 is Monday and index 6 is
     * Sunday.
     */
    private boolean[] selectedDays;
    private ScheduleListener listener;

    public ReminderScheduleTask(Context context) {
        this.context = context;
        // Throws ClassCastException during construction if the context does not implement
        // ScheduleListener.
        listener = (ScheduleListener) context;
    }

    @Override
    protected Integer doInBackground(Reminder... params) {
        return computeSchedule(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    // Result codes: 1 invalid time, 2 invalid advance time, 3 no weekday selected, 4 error, 5 scheduled
    protected Integer computeSchedule(Reminder... params) {
        try {
            Reminder alarm = params[0];

            Calendar calendarAlarm = Calendar.getInstance();
            calendarAlarm.setTimeInMillis(alarm.getTime());

            // Branch 0 is a one-time alarm. Branches 1 to 5 call nextHourly, nextDaily,
            // nextWeekly, nextMonthly and nextYearly in that order, and 6 uses chosen weekdays.
            // Any other value adds no times, yet the reminder is still saved and 5 returned.
            int repeatType = alarm.getRepeatPosition();
            int recurrenceValue = alarm.getRepeatValue();
            // In every branch an advance value of 0 or less means no advance alarm; unit is passed
            // to remindTime unchanged.
            int value = alarm.getAdvanceMinutes();
            int unit = alarm.getAdvancedPosition();

            ArrayList<Calendar> alarmList = new ArrayList<>();
            ArrayList<Calendar> advanceList = new ArrayList<>();

            switch (repeatType) {
                case 0:
                    // Only this branch rejects a main time in the past. Branches 1 to 5 take
                    // whatever time the calculator returns without that check.
                    if (Analytics.isPast(calendarAlarm)) {
                        return 1;
                    }
                    alarmList.add(calendarAlarm);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calendarAlarm, value, unit);

                        // The advance time is checked on its own, so a future main time can still
                        // give code 2 when its advance time is already past.
                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }

                    break;
                case 1:
                    Calendar calHour = RecurrenceCalculator.nextHourly(calendarAlarm, recurrenceValue);
                    alarmList.add(calHour);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calHour, value, unit);

                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }
                    break;
                case 2:
                    Calendar calDay = RecurrenceCalculator.nextDaily(calendarAlarm, recurrenceValue);
                    alarmList.add(calDay);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calDay, value, unit);

                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }
                    break;
                case 3:
                    Calendar calWeek = RecurrenceCalculator.nextWeekly(calendarAlarm, recurrenceValue);
                    alarmList.add(calWeek);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calWeek, value, unit);

                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }
                    break;
                case 4:
                    Calendar calMonth = RecurrenceCalculator.nextMonthly(calendarAlarm, recurrenceValue);
                    alarmList.add(calMonth);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calMonth, value, unit);

                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }
                    break;
                case 5:
                    Calendar calYear = RecurrenceCalculator.nextYearly(calendarAlarm, recurrenceValue);
                    alarmList.add(calYear);

                    if (value > 0) {
                        Calendar calAdvance = RecurrenceCalculator.remindTime(calYear, value, unit);

                        if (Analytics.isPast(calAdvance)) {
                            return 2;
                        }
                        advanceList.add(calAdvance);
                    }
                    break;
                case 6:
                    // A null array adds nothing, so the reminder is saved with no occurrences and
                    // the result is 5. A zero-length array does the same, since the loop never
                    // runs.
                    if (selectedDays != null) {
                        int[] daysOfWeek = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

                        int numberOfDaysNotSelected = 0;
                        for (int i = 0; i < selectedDays.length; i++) {
                            if (selectedDays[i]) {
                                // Cloned so that setting the weekday does not move calendarAlarm,
                                // which every selected day starts from.
                                Calendar tempoCal = (Calendar) calendarAlarm.clone();
                                // The weekday comes from the Monday-first table, so index 2 gives
                                // Wednesday. A selected index past 6 throws here and gives code 4.
                                tempoCal.set(Calendar.DAY_OF_WEEK, daysOfWeek[i]);

                                Calendar cal = RecurrenceCalculator.nextWeekly(tempoCal, recurrenceValue);
                                alarmList.add(cal);

                                if (value > 0) {
                                    Calendar calAdvance = RecurrenceCalculator.remindTime(cal, value, unit);

                                    if (Analytics.isPast(calAdvance)) {
                                        // One selected day with a past advance time stops the
                                        // whole reminder with code 2, even when the other days are
                                        // fine.
                                        return 2;
                                    }
                                    advanceList.add(calAdvance);
                                }
                            } else {
                                // This reaches the array length only on the last pass when no day
                                // is selected, which gives result 3.
                                numberOfDaysNotSelected += 1;
                            }
                            // Seven false entries raise the count to 7 on the last pass and return
                            // 3. With only index 1 true the count stops at 6, and one Tuesday
                            // alarm is added.
                            if (selectedDays.length == numberOfDaysNotSelected) {
                                return 3;
                            }
                        }
                    }
                    break;
            }

            ReminderAlarmScheduler schedule = new ReminderAlarmScheduler(context, alarm);
            int reminderId = schedule.saveReminder();

            // A single scheduler object is reused, so time and occurrence type are set before
            // every save. Main times are saved as type 1 and advance times as type 0.
            for (Calendar alrm : alarmList) {
                schedule.setTime(alrm.getTimeInMillis());
                schedule.setOccurrenceType(1);
                schedule.saveOccurrence(reminderId);
            }

            for (Calendar alrm : advanceList) {
                schedule.setTime(alrm.getTimeInMillis());
                schedule.setOccurrenceType(0);
                schedule.saveOccurrence(reminderId);
            }

            return 5;
        } catch (Exception e) {
            // An exception at any step, including after the reminder was saved, is logged and ends
            // with code 4.
            Analytics.logException(e);
        }
        return 4;
    }

    protected void notifyResult(Integer result) {
        super.onPostExecute(result);
        // Nothing is reported when the listener or context is null. Each error code maps to one
        // string resource, and 5 calls onScheduled.
        if (listener != null && context != null) {
            switch (result) {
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
                    listener.onScheduleError(context.getResources().getString(R.string.error_add));
                    break;
                case 5:
                    listener.onScheduled();
                    break;
            }
        }
    }

    /**
     * Must be set before execute, since doInBackground reads the field; the array is kept by
     * reference, not copied.
     */
    public void setSelectedDays(boolean[] selectedDays) {
        this.selectedDays = selectedDays;
    }

    public interface ScheduleListener {
        void onScheduled();

        void onScheduleError(String message);
    }
}
