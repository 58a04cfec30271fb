/*
 * Connects the reminder database with alarm scheduling: it saves reminders, stores occurrences and
 * sets an alarm under each occurrence's id, cancels and deletes a reminder's alarms and rows, and
 * advances repeating occurrences. Occurrence time and type are held as fields, so setTime and
 * setOccurrenceType go before each saveOccurrence, and they keep their values for later calls.
 * Each database call uses a new BackupValidator.
 */
package com.tordedor.util;

import android.content.Context;

import com.tordedor.model.Occurrence;
import com.tordedor.model.Reminder;

import java.util.Calendar;

/**
 * Saves a reminder and its occurrences and sets their alarms (request code = occurrence id).
 */
public class ReminderAlarmScheduler {
    private Context context;
    /**
     * Set only by the two-argument constructor; saveReminder needs it.
     */
    private Reminder reminder;
    private long time;
    /**
     * Both start at 0, so a saveOccurrence before the setters stores time 0 as an advance
     * occurrence.
     */
    private int occurrenceType;

    public ReminderAlarmScheduler(Context context) {
        this.context = context;
    }

    public ReminderAlarmScheduler(Context context, Reminder reminder) {
        this.context = context;
        this.reminder = reminder;
    }

    /**
     * Inserts the reminder, or writes it back under its own id when it has one (a new reminder has
     * id 0), and returns its id.
     */
    public int saveReminder() {
        return new BackupValidator(context).saveReminder(reminder);
    }

    // The time of the next saved occurrence
    public void setTime(long time) {
        this.time = time;
    }

    // The type of the next saved occurrence: 1 main, 0 advance
    public void setOccurrenceType(int occurrenceType) {
        this.occurrenceType = occurrenceType;
    }

    /**
     * Stores one occurrence of the reminder with the set time and type, then sets its alarm.
     */
    public void saveOccurrence(int reminderId) {
        Occurrence occurrence = new Occurrence();
        occurrence.setReminderId(reminderId);
        occurrence.setTime(time);
        occurrence.setType(occurrenceType);
        // The new row id becomes the alarm's request code, so the alarm can later be found from
        // the occurrence.
        int id = new BackupValidator(context).addOccurrence(occurrence);
        ReminderDbHelper.setAlarm(context, id, time);
    }

    /**
     * Cancels the alarms and notifications of the reminder's occurrences, then deletes the reminder
     * with its occurrences.
     */
    public void cancelReminder(int id) {
        BackupValidator dbHelper = new BackupValidator(context);
        // Alarms are cancelled before the delete, since their request codes are read from the
        // occurrence rows that deleteReminder removes.
        for (Occurrence occurrence : dbHelper.getOccurrences(id)) {
            ReminderDbHelper.cancelAlarm(context, occurrence.getId());
            ReminderDbHelper.cancelNotification(context, occurrence.getId());
        }
        dbHelper.deleteReminder(id);
    }

    /**
     * Moves an occurrence (main or advance) of a repeating reminder to its next time after now and
     * saves it. Returns false, changing nothing, for a reminder that does not repeat.
     */
    public boolean moveToNextTime(Occurrence occurrence, Reminder reminder) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the occurrence's own time, not the reminder's, so an advance occurrence
        // keeps its offset from the main one.
        calendar.setTimeInMillis(occurrence.getTime());
        int n = reminder.getRepeatValue();
        // repeat positions: 1 hours, 2 days, 3 weeks, 4 months, 5 years, 6 days of the week
        switch (reminder.getRepeatPosition()) {
            case 1:
                calendar = RecurrenceCalculator.nextHourly(calendar, n);
                break;
            case 2:
                calendar = RecurrenceCalculator.nextDaily(calendar, n);
                break;
            case 3:
                calendar = RecurrenceCalculator.nextWeekly(calendar, n);
                break;
            case 4:
                calendar = RecurrenceCalculator.nextMonthly(calendar, n);
                break;
            case 5:
                calendar = RecurrenceCalculator.nextYearly(calendar, n);
                break;
            case 6:
                // Days of the week step weekly from this occurrence's time, with a repeat value of
                // 0 taken as 1.
                calendar = RecurrenceCalculator.nextWeekly(calendar, Math.max(n, 1));
                break;
            default:
                return false;
        }
        // The passed occurrence is updated too; only the time is stored, and no alarm is set here.
        occurrence.setTime(calendar.getTimeInMillis());
        new BackupValidator(context).updateOccurrenceTime(occurrence.getId(), occurrence.getTime());
        return true;
    }
}
