/*
 * Tests the reminder scheduling path end to end: reminders go through the same tasks the add
 * screen runs, then the stored occurrences (read back with BackupValidator) and the alarms held by
 * the shadow AlarmManager are checked. The executor is replaced in setUp so every AsyncTask body
 * runs inline, and idle() then delivers its result on the main looper; schedule() relies on both.
 * Alarms are fired either by passing the PendingIntent's saved intent straight to AlarmReceiver or
 * by sending the PendingIntent, and notifications are read from the shadow NotificationManager.
 * Each test starts from the activity, database and shadows that setUp binds, in that order.
 */
package com.tordedor;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.widget.EditText;
import android.widget.TextView;

import com.tordedor.model.*;
import com.tordedor.task.*;
import com.tordedor.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmsTest {
    /**
     * All times are in milliseconds. DAY is a fixed 24 hours, so recurrenceRules does its DAY
     * arithmetic on a UTC calendar, where a calendar day is always that long.
     */
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    /**
     * Replaced by open(); refused() reopens it for each case so every snackbar check starts on a
     * fresh screen.
     */
    private ReminderAddActivity activity;
    private BackupValidator db;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // doInBackground now runs on the calling thread, and the result is posted to the paused
        // main looper, so execute() followed by idle() completes a task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        // A message left by an earlier test is queued ahead in the shared snackbar manager, and a
        // message waiting behind it can be garbage-collected. A short one dismisses it and times out.
        Snackbar.make(activity.findViewById(R.id.coordinatorLayout), "", Snackbar.LENGTH_SHORT).show();
        // Advances the paused looper's clock past the short snackbar's timeout, so the queue is
        // empty before a test shows its own message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The tests read back, through this, the reminders and occurrences that the tasks store.
        db = new BackupValidator(activity);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before a test touches them.
        activity = Robolectric.buildActivity(ReminderAddActivity.class, new Intent().putExtra("type", 9)).setup().get();
    }

    private static void idle() {
        // Runs only messages that are already due and never advances the clock; timeouts need
        // idleFor.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The fixed name and message are the title and text that assertNotified expects. The tests'
     * own comments and remindTime's units show the mapping: reminder(t, 2, 2, 1, 1) repeats every
     * 2 days with an advance of 1 hour, and reminder(t, 0, 1, 10, 0) is one-time with an advance
     * of 10 minutes.
     */
    private static Reminder reminder(long time, int repeat, int every, int advance, int unit) {
        Reminder r = new Reminder();
        r.setName("Pills");
        r.setMessage("Take two");
        r.setTime(time);
        r.setRepeatPosition(repeat);
        r.setRepeatValue(every);
        r.setAdvanceMinutes(advance);
        r.setAdvancedPosition(unit);
        return r;
    }

    // Runs the task as the add screen does; gives the occurrences of the newest reminder
    private List<Occurrence> schedule(Reminder r, boolean[] days) {
        // The days array matters only for the weekday repeat; the other cases pass null.
        ReminderScheduleTask task = new ReminderScheduleTask(activity);
        task.setSelectedDays(days);
        task.execute(r);
        idle();
        // The reminder id comes from the last row of the full list, so this finds the newest
        // reminder only when its occurrences end that list. An empty list, as after a refused
        // save, is returned unchanged.
        List<Occurrence> all = db.getOccurrences();
        return all.isEmpty() ? all : db.getOccurrences(all.get(all.size() - 1).getReminderId());
    }

    /**
     * In these tests type 1 marks the main occurrence and type 0 marks the advance one.
     */
    private static void assertOccurrence(Occurrence o, long time, int type) {
        assertEquals(time, o.getTime());
        assertEquals(type, o.getType());
    }

    // Exactly these alarms are set, each at its occurrence's time, request code = occurrence id
    @SafeVarargs
    private final void assertAlarms(List<Occurrence>... occurrences) {
        // Both sides become sorted "id at time" strings. Order does not matter, but a missing,
        // extra or duplicate alarm fails the comparison.
        List<String> expected = new ArrayList<>(), set = new ArrayList<>();
        for (List<Occurrence> list : occurrences) {
            for (Occurrence o : list) {
                expected.add(o.getId() + " at " + o.getTime());
            }
        }
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            int code = shadowOf(a.operation).getRequestCode();
            // The PendingIntent's request code must match the "requestCode" extra inside its
            // intent, which is what fire() passes on to the receiver.
            assertEquals(code, shadowOf(a.operation).getSavedIntent().getIntExtra("requestCode", 0));
            set.add(code + " at " + a.triggerAtTime);
        }
        Collections.sort(expected);
        Collections.sort(set);
        assertEquals(expected, set);
    }

    private void fire(ScheduledAlarm alarm) {
        // Calls the receiver directly with the saved intent, without any broadcast dispatch; the
        // last test sends the PendingIntent instead.
        new AlarmReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
    }

    private void assertNotified(int id, String name, String message) {
        // Looked up by notification id; callers pass an occurrence id, so the receiver has to post
        // under that id.
        Notification n = notifications.getNotification(id);
        assertEquals(name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void scheduleStoresOccurrencesAndSetsAlarms() {
        // One-time, an hour ahead, with a 10-minute advance: the main occurrence is at now +
        // 3,600,000 and the advance one at now + 3,000,000.
        long now = System.currentTimeMillis();
        List<Occurrence> once = schedule(reminder(now + HOUR, 0, 1, 10, 0), null);
        assertEquals(2, once.size());
        assertOccurrence(once.get(0), now + HOUR, 1);
        assertOccurrence(once.get(1), now + HOUR - 10 * MIN, 0);

        // every 2 days from 3 days ago: next at start + 4 days, advance 1 hour before
        Calendar start = Calendar.getInstance();
        // Start is 3 days ago plus an hour. Start + 2 days is still a day in the past, so the
        // calculation steps twice, to tomorrow plus an hour.
        start.add(Calendar.DAY_OF_MONTH, -3);
        start.add(Calendar.HOUR_OF_DAY, 1);
        List<Occurrence> daily = schedule(reminder(start.getTimeInMillis(), 2, 2, 1, 1), null);
        // From here start holds the expected time; below it is reused as a scratch calendar for
        // the weekday checks.
        start.add(Calendar.DAY_OF_MONTH, 4);
        assertEquals(2, daily.size());
        assertOccurrence(daily.get(0), start.getTimeInMillis(), 1);
        assertOccurrence(daily.get(1), start.getTimeInMillis() - HOUR, 0);

        // Monday and Thursday, at the chosen time of day, in the coming week
        List<Occurrence> week = schedule(reminder(now + HOUR, 6, 1, 0, 0),
                new boolean[]{true, false, false, true, false, false, false});
        // The days array begins with Monday, so indexes 0 and 3 select Monday and Thursday.
        assertEquals(2, week.size());
        int[] days = {Calendar.MONDAY, Calendar.THURSDAY};
        for (int i = 0; i < 2; i++) {
            start.setTimeInMillis(week.get(i).getTime());
            assertEquals(days[i], start.get(Calendar.DAY_OF_WEEK));
            // The date falls within the next 8 days, and the time differs from now + HOUR by whole
            // hours only, so the minute and second of the chosen time are kept.
            assertTrue(start.getTimeInMillis() > now && start.getTimeInMillis() < now + 8 * DAY);
            assertEquals(0, (start.getTimeInMillis() - now) % HOUR);
        }
        // Six alarms: two for the one-time reminder, two for the daily one, and two weekday
        // occurrences, because an advance of 0 adds no advance occurrence.
        assertAlarms(db.getOccurrences());
    }

    @Test
    public void refusesPastTimePastAdvanceAndNoWeekday() {
        long now = System.currentTimeMillis();
        // A time in the past; a time 5 minutes ahead whose 1-hour advance lands in the past; and a
        // weekly repeat with all seven days false.
        refused(reminder(now - MIN, 0, 1, 0, 0), null, R.string.invalid_time);
        refused(reminder(now + 5 * MIN, 0, 1, 1, 1), null, R.string.invalid_remind_before);
        refused(reminder(now + HOUR, 6, 1, 0, 0), new boolean[7], R.string.invalid_days_of_week);
    }

    private void refused(Reminder r, boolean[] days, int message) {
        // A fresh screen, so the snackbar found below is the one this refusal showed.
        open();
        assertTrue(schedule(r, days).isEmpty());
        // No reminder row may exist, since id 1 would be the first one stored.
        assertNull(db.getReminder(1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A refusal keeps the add screen open and puts the message in the snackbar's text view.
        assertFalse(activity.isFinishing());
        TextView shown = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(message), shown.getText().toString());
        // the message times out, so the next one shows at once
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void updateReplacesOccurrences() {
        long now = System.currentTimeMillis();
        // No advance, so the update must leave exactly one occurrence in place of the original
        // main and advance pair.
        Reminder r = reminder(now + 2 * HOUR, 3, 2, 0, 0);
        // Reuses the id of the one-time reminder scheduled here, so UpdateReminderTask rewrites
        // that row instead of adding one.
        r.setId(schedule(reminder(now + HOUR, 0, 1, 10, 0), null).get(0).getReminderId());
        r.setName("Walk");
        new UpdateReminderTask(activity).execute(r);
        idle();
        List<Occurrence> occurrences = db.getOccurrences(r.getId());
        assertEquals(1, occurrences.size());
        assertOccurrence(occurrences.get(0), now + 2 * HOUR, 1);
        assertEquals("Walk", db.getReminder(r.getId()).getName());
        // Only the new occurrence may have an alarm; those of the two replaced occurrences must be
        // cancelled.
        assertAlarms(occurrences);
    }

    @Test
    public void completeClearsOccurrencesAndSetsStatus() {
        int id = schedule(reminder(System.currentTimeMillis() + HOUR, 0, 1, 10, 0), null).get(0).getReminderId();
        // Fires the first alarm so a notification is showing; the task must clear it as well.
        fire(alarms.getScheduledAlarms().get(0));
        new DeleteRemindersTask(activity).execute(id);
        idle();
        assertTrue(db.getOccurrences(id).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
        // The reminder row stays and its status becomes 1, while its occurrences, alarms and
        // notification are gone.
        assertEquals(1, db.getReminder(id).getStatus());
    }

    @Test
    public void deleteRemovesReminder() {
        int id = schedule(reminder(System.currentTimeMillis() + HOUR, 2, 1, 10, 0), null).get(0).getReminderId();
        fire(alarms.getScheduledAlarms().get(0));
        new CancelAlarmTask(activity).execute(id);
        idle();
        // Here the reminder row itself is removed, together with all occurrences, alarms and
        // notifications.
        assertNull(db.getReminder(id));
        assertTrue(db.getOccurrences().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void alarmNotifiesAndMovesRepeatingOccurrences() {
        // Daily, an hour ahead, with a 10-minute advance: one main and one advance occurrence.
        List<Occurrence> both = schedule(reminder(System.currentTimeMillis() + HOUR, 2, 1, 10, 0), null);
        Calendar due = Calendar.getInstance();
        for (Occurrence o : both) {
            // Moves both occurrences to the present so the receiver treats them as due when fired.
            db.updateOccurrenceTime(o.getId(), due.getTimeInMillis());
        }
        // Loops over a copy, because firing sets new alarms while the loop runs.
        for (ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            fire(a);
        }
        assertNotified(both.get(0).getId(), "Pills", "Take two");
        // One notification per fired occurrence.
        assertEquals(2, notifications.size());
        // the main and the advance occurrence both move on a day and are set again
        due.add(Calendar.DAY_OF_MONTH, 1);
        for (Occurrence o : db.getOccurrences()) {
            assertEquals(due.getTimeInMillis(), o.getTime());
        }
        assertAlarms(db.getOccurrences());
    }

    @Test
    public void bootServiceSetsMissingAlarms() {
        long now = System.currentTimeMillis();
        // Three reminders: a one-time one still ahead, a daily one moved to an hour ago, and a
        // one-time one moved to an hour ago.
        Occurrence once = schedule(reminder(now + HOUR, 0, 1, 0, 0), null).get(0);
        Occurrence daily = schedule(reminder(now + HOUR, 2, 1, 0, 0), null).get(0);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, -1);
        db.updateOccurrenceTime(daily.getId(), due.getTimeInMillis());
        Occurrence missed = schedule(reminder(now + HOUR, 0, 1, 0, 0), null).get(0);
        db.updateOccurrenceTime(missed.getId(), now - HOUR);
        // the phone restarts: the alarms are gone
        ReminderDbHelper.cancelAlarm(activity, once.getId());
        ReminderDbHelper.cancelAlarm(activity, daily.getId());
        ReminderDbHelper.cancelAlarm(activity, missed.getId());

        new ReminderRescheduleTask(activity).execute();
        idle();
        // The service is built from the intent the reschedule task started, and its command runs
        // synchronously here.
        Robolectric.buildService(BootService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // The daily occurrence moves from an hour ago to a day later; the future one-time
        // occurrence keeps its time.
        due.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(now + HOUR, db.getOccurrence(once.getId()).getTime());
        assertEquals(due.getTimeInMillis(), db.getOccurrence(daily.getId()).getTime());
        // a past one-time occurrence is left without an alarm
        assertAlarms(db.getOccurrences(once.getReminderId()), db.getOccurrences(daily.getReminderId()));
    }

    @Test
    public void recurrenceRules() {
        // UTC, so adding DAY or 14 * DAY equals adding calendar days.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // past = now − 5 h 30 min. Every 2 hours: now − 3 h 30, now − 1 h 30, then now + 30 min,
        // the first time not in the past.
        long now = start.getTimeInMillis(), past = now - 5 * HOUR - 30 * MIN;
        start.setTimeInMillis(past);
        // a past start moves forward by whole steps and is itself left as it was
        assertEquals(now + 30 * MIN, RecurrenceCalculator.nextHourly(start, 2).getTimeInMillis());
        assertEquals(past + DAY, RecurrenceCalculator.nextDaily(start, 1).getTimeInMillis());
        assertEquals(past + 14 * DAY, RecurrenceCalculator.nextWeekly(start, 2).getTimeInMillis());
        // The calculators return new calendars; start must keep its time.
        assertEquals(past, start.getTimeInMillis());
        // Start is now about 40 days back. One month on is still in the past, so monthly lands two
        // months on, and yearly at 12 months.
        start.add(Calendar.DAY_OF_MONTH, -40);
        Calendar expected = (Calendar) start.clone();
        expected.add(Calendar.MONTH, 2);
        assertEquals(expected, RecurrenceCalculator.nextMonthly(start, 1));
        expected.add(Calendar.MONTH, 10);
        assertEquals(expected, RecurrenceCalculator.nextYearly(start, 1));
        // each step counts from the start: the 31st comes back in every month that has one
        start.set(2001, Calendar.JANUARY, 31);
        Calendar monthly = RecurrenceCalculator.nextMonthly(start, 1);
        assertEquals(Math.min(31, monthly.getActualMaximum(Calendar.DAY_OF_MONTH)), monthly.get(Calendar.DAY_OF_MONTH));

        // a future start stays; remindTime units: 0 minutes, 1 hours, 2 days, 3 weeks
        start.setTimeInMillis(now + HOUR);
        // A start already in the future is returned as it is, whatever the step.
        assertEquals(start, RecurrenceCalculator.nextDaily(start, 3));
        long[] units = {MIN, HOUR, DAY, 7 * DAY};
        for (int unit = 0; unit < 4; unit++) {
            // Three units before the start, for example unit 2 gives now + 1 hour − 3 days.
            assertEquals(now + HOUR - 3 * units[unit], RecurrenceCalculator.remindTime(start, 3, unit).getTimeInMillis());
        }
    }

    // As a new user: add a reminder two minutes ahead, the system fires its alarm, it notifies
    @Test
    public void newUserAddsReminderAndItsAlarmNotifies() throws Exception {
        Calendar at = Calendar.getInstance();
        // at keeps its seconds, but the pickers set only date, hour and minute, so the check below
        // compares whole minutes.
        at.add(Calendar.MINUTE, 2);
        ((EditText) activity.findViewById(R.id.edtName)).setText("Call mum");
        ((EditText) activity.findViewById(R.id.edtReminderMessage)).setText("Sunday call");
        activity.findViewById(R.id.btnReminderDate).performClick();
        idle();
        // The date button's dialog is the latest one shown; the same holds for the time picker
        // below.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.btnReminderTime).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // A successful save finishes the add screen.
        assertTrue(activity.isFinishing());

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at.getTimeInMillis() / MIN, alarm.triggerAtTime / MIN);
        // Goes through PendingIntent dispatch to the receiver, unlike fire().
        alarm.operation.send();
        idle();
        // The notification is posted under the alarm's request code, which is the occurrence id.
        assertNotified(shadowOf(alarm.operation).getRequestCode(), "Call mum", "Sunday call");
    }
}
