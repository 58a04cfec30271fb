/*
 * Robolectric tests of the reminder add and edit screen, opened through open() with a type and an
 * optional stored id. Helpers stand in for the user: they set dates and times in picker dialogs,
 * pick spinner rows through the popup, tap menu items and confirm the latest dialog. A finished
 * screen's REMINDER_ACTION extra tells the outcome (1 saved, 2 edited, 3 deleted, 4 completed, 0
 * still open). The tests check results against the database through BackupValidator and against
 * the alarm shadow's scheduled list, with AsyncTasks running inline.
 */
package com.tordedor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordedor.model.Reminder;
import com.tordedor.task.ReminderScheduleTask;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderAddActivityTest {

    /**
     * db() and noAlarms() use this application, so they see what the screen stored and scheduled.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs AsyncTasks inline, so tasks such as the one in store() finish before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A message left by an earlier test is queued ahead in the shared snackbar manager, and a
        // message waiting behind it can be garbage-collected. A short one dismisses it and times out.
        Snackbar.make(open(9, -1).findViewById(R.id.coordinatorLayout), "", Snackbar.LENGTH_SHORT).show();
        // Four seconds of looper time outlast the short snackbar, so the queue is empty when the
        // test body starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void eachTypeOpensWithItsTitleFieldsAndHiddenBanner() {
        String[] titles = app.getResources().getStringArray(R.array.reminder_types);
        // Covers types 0 to 10, each compared with the title at the same index in reminder_types.
        for (int t = 0; t <= 10; t++) {
            ReminderAddActivity a = open(t, -1);
            assertEquals(titles[t], text(a, R.id.txtToolbarTitle));
            // Phone shows for types 0, 1 and 3, email for 0 and 1, and the repeat card for 2 and
            // above; the repeat spinner starts at 5 for types 0 and 1 and at 0 for the rest.
            assertEquals(t < 2 || t == 3, shown(a, R.id.tilPhone));
            assertEquals(t < 2, shown(a, R.id.tilEmail));
            assertEquals(t > 1, shown(a, R.id.cardReminderRepeat));
            assertEquals(t < 2 ? 5 : 0, ((Spinner) a.findViewById(R.id.spnRepeat)).getSelectedItemPosition());
            assertFalse(shown(a, R.id.adView));
        }
        // the code's setSelection(5) for types 0 and 1 opens no picker
        assertNull(ShadowDialog.getLatestDialog());
        // A failure event for the banner is logged, in line with the banner staying hidden.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Event: Banner, Failed")));
    }

    @Test
    public void addStoresPickedDateTimeAndRepeat() {
        ReminderAddActivity a = open(2, -1);
        name(a).setText("Team");
        Calendar c = pickDate(a, 3);
        a.findViewById(R.id.btnReminderTime).performClick();
        idle();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        ok();
        assertEquals(Analytics.formatDate(c), text(a, R.id.btnReminderDate));
        pick(a, 2);
        // Repeat position 2 opens a NumberPicker; the value 3 becomes "Every 3 days" and
        // repeatValue 3.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
        ok();
        assertEquals("Every 3 days", text(a, R.id.txtRepeatText));

        assertEquals(1, save(a));
        Reminder r = db().getReminders().get(0);
        assertEquals("Team", r.getName());
        assertEquals(2, r.getRepeatPosition());
        assertEquals(3, r.getRepeatValue());
        // The seconds are set to 0, but c keeps the current milliseconds, so both times are
        // compared in whole seconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 9, 30, 0);
        assertEquals(c.getTimeInMillis() / 1000, r.getTime() / 1000);
    }

    @Test
    public void emptyNameShowsFieldErrorAndStoresNothing() {
        ReminderAddActivity a = open(9, -1);
        // A name of spaces only counts as empty.
        name(a).setText("  ");
        assertEquals(0, save(a));
        assertEquals(a.getString(R.string.enter_name), name(a).getError().toString());
        // Each test starts with an empty database, so a saved reminder would get id 1.
        assertNull(db().getReminder(1));
        name(a).setText("x");
        // Typing a name clears the field error.
        assertNull(name(a).getError());
    }

    @Test
    public void pastOneTimeShowsInvalidTime() {
        ReminderAddActivity a = open(9, -1);
        name(a).setText("Late");
        // Yesterday's date with the default repeat, so the save is refused.
        pickDate(a, -1);
        assertEquals(0, save(a));
        // The snackbar's own text view, found by the design library's id.
        assertEquals(a.getString(R.string.invalid_time), text(a, android.support.design.R.id.snackbar_text));
        assertNull(db().getReminder(1));
    }

    @Test
    public void editLoadsStoredAndUpdatesAndARefusedEditKeepsIt() {
        ReminderAddActivity a = open(9, store());
        assertEquals("Old", name(a).getText().toString());
        name(a).setText("New");
        pickDate(a, -1);
        // The refused edit leaves the screen open (0), and the stored name and the alarm stay
        // unchanged.
        assertEquals(0, confirm(a, R.id.action_edit));
        assertEquals(a.getString(R.string.invalid_time), text(a, android.support.design.R.id.snackbar_text));
        assertEquals("Old", db().getReminder(1).getName());
        assertFalse(noAlarms());
        pickDate(a, 1);
        assertEquals(2, confirm(a, R.id.action_edit));
        assertEquals("New", db().getReminder(1).getName());
    }

    @Test
    public void deleteRemovesReminderAndAlarms() {
        // Delete is confirmed through its dialog; result 3 comes with the row and every scheduled
        // alarm gone.
        assertEquals(3, confirm(open(9, store()), R.id.action_delete));
        assertNull(db().getReminder(1));
        assertTrue(noAlarms());
    }

    @Test
    public void completeMarksDoneAndHidesItsItemAfter() {
        ReminderAddActivity a = open(9, store());
        assertTrue(item(a, R.id.action_complete).isVisible());
        // Complete yields result 4, sets status 1 and clears the alarm.
        assertEquals(4, confirm(a, R.id.action_complete));
        assertEquals(1, db().getReminder(1).getStatus());
        assertTrue(noAlarms());
        // Reopening the completed reminder with id 1 hides the Complete item.
        assertFalse(item(open(9, 1), R.id.action_complete).isVisible());
    }

    @Test
    public void upAsksWhenTypedAndClosesWhenEmpty() {
        ReminderAddActivity a = open(9, -1);
        ((EditText) a.findViewById(R.id.edtReminderMessage)).setText("note");
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());

        ReminderAddActivity b = open(9, -1);
        // With nothing typed, Up finishes at once without a dialog.
        b.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(b.isFinishing());
    }

    @Test
    public void repeatDaysBuildShortLabelAndStoreEachDay() {
        ReminderAddActivity a = open(9, -1);
        name(a).setText("Gym");
        // Repeat position 6 opens a multi-choice list of days.
        pick(a, 6);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView days = ((AlertDialog) d).getListView();
        // Rows 0 and 2 give "Mon Wed", so the list starts on Monday.
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 2, 2);
        ok();
        assertEquals("Mon Wed", text(a, R.id.txtRepeatText));
        // the same option picked again opens the days again
        pick(a, 6);
        // Picking the option already selected opens a new dialog, because SpinnerView reports a
        // same-position pick as onRepeatChanged.
        assertNotSame(d, ShadowDialog.getLatestDialog());
        ok();
        assertEquals(1, save(a));
        // One day occurrence is stored for each checked day.
        assertEquals(2, db().getDayOccurrences(1).size());
    }

    @Test
    public void contactIconAsksPermissionThenPickFillsForm() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ReminderAddActivity a = open(0, -1);
        tapIcon(a);
        // The screen asks for the contacts permission with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).getNextStartedActivity(); // the permission request
        // Before the permission is granted, no contact picker has been started.
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        tapIcon(a);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns contact 7 as the picked contact; the fake provider answers the loads that
        // follow.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        idle();
        assertEquals("Ann", name(a).getText().toString());
        assertEquals("555", text(a, R.id.edtPhone));
        assertEquals("ann@x.org", text(a, R.id.edtEmail));
        // Contact 7's event "1990-05-17" fills the date button.
        assertEquals(Analytics.formatDate("1990-05-17"), text(a, R.id.btnReminderDate));

        // a date entered in another form takes the contact and leaves the date as it was
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));
        idle();
        assertEquals("Bo", name(a).getText().toString());
        assertEquals(Analytics.formatDate("1990-05-17"), text(a, R.id.btnReminderDate));
    }

    /**
     * Answers ContactLoadTask: contact 7's row, then its phone, email and event rows. Contact 8
     * has only an event, in a form that can't be read.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            // A /contacts/<id> path returns the contact's row; any other path is a data query for
            // one of its kinds.
            String path = u.getPath();
            if (path.startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name"});
                c.addRow(new Object[]{u.getLastPathSegment(), path.endsWith("7") ? "Ann" : "Bo"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"data1"});
            // The contact id may come as a selection argument or inline at the end of the
            // selection, and both forms are matched.
            if (args != null ? args[0].equals("7") : s.endsWith("= 7")) {
                // The path's ending picks the kind: phones, emails, or else the event date.
                c.addRow(new Object[]{path.endsWith("phones") ? "555"
                        : path.endsWith("emails") ? "ann@x.org" : "1990-05-17"});
            } else if (s.endsWith("= 8")) {
                // A date in a form the screen cannot read, so the date set before stays.
                c.addRow(new Object[]{"17/05/1990"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private ReminderAddActivity open(int type, int id) {
        Intent i = new Intent(app, ReminderAddActivity.class).putExtra("type", type);
        // Passes an id only when it is positive; -1 opens the screen to add a new reminder.
        if (id > 0) {
            i.putExtra("id", id);
        }
        ReminderAddActivity a = Robolectric.buildActivity(ReminderAddActivity.class, i).setup().get();
        idle();
        return a;
    }

    // A future one-time reminder with its alarm, stored as the add screen stores one: id 1
    private int store() {
        Reminder r = new Reminder();
        r.setName("Old");
        r.setType(9);
        // One day ahead (86,400,000 ms), so the alarm is in the future.
        r.setTime(System.currentTimeMillis() + 86400000L);
        // A separate screen hosts the task; the test opens its own screen only after the row
        // exists.
        new ReminderScheduleTask(open(9, -1)).execute(r);
        idle();
        assertFalse(noAlarms());
        return db().getReminders().get(0).getId();
    }

    private Calendar pickDate(Activity a, int daysFromNow) {
        Calendar c = Calendar.getInstance();
        // daysFromNow may be negative, which gives a past date.
        c.add(Calendar.DAY_OF_MONTH, daysFromNow);
        a.findViewById(R.id.btnReminderDate).performClick();
        idle();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog())
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok();
        return c;
    }

    // A user's pick: open the spinner's popup and click the row
    private void pick(Activity a, int position) {
        a.findViewById(R.id.spnRepeat).performClick();
        idle();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
        idle();
    }

    private void tapIcon(Activity a) {
        EditText n = name(a);
        // A touch-up 2 px inside the name field's right edge, the spot this screen treats as its
        // contact icon; coordinates are relative to the view.
        n.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, n.getRight() - 2, 5, 0));
        idle();
    }

    private int save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
        return action(a);
    }

    private int confirm(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
        ok();
        return action(a);
    }

    // REMINDER_ACTION of a finished screen, 0 for one still open
    private int action(Activity a) {
        Intent result = shadowOf(a).getResultIntent();
        // Checked on every call: a result intent is set exactly when the screen is finishing.
        assertEquals(result != null, a.isFinishing());
        // Gives 0 both for a screen still open and for a result without the extra.
        return result == null ? 0 : result.getIntExtra("REMINDER_ACTION", 0);
    }

    private void ok() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(BUTTON_POSITIVE)).performClick();
        idle();
    }

    private <T> T find(View v, Class<T> type) {
        // Depth-first search that stops at the first view of the wanted type; it returns null when
        // there is none.
        for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private MenuItem item(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private BackupValidator db() {
        return new BackupValidator(app);
    }

    private boolean noAlarms() {
        // Empty once every alarm the screen set has been cancelled.
        return shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty();
    }

    private EditText name(Activity a) {
        return a.findViewById(R.id.edtName);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
