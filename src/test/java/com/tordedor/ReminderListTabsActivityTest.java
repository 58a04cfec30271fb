/*
 * Tests the list screen by first storing reminders through the add screen and only then building
 * the list screen, so the lists load what was saved. store() sets the add screen's date and time
 * fields directly and clicks save; start() builds the list screen and drains the looper. list()
 * lays out a tab's RecyclerView at a fixed size so its view holders exist, and rows() turns every
 * row into a short marker string, so one assertEquals checks order, date headers and advance rows
 * together. AsyncTasks run inline from setUp, as in the alarm tests.
 */
package com.tordedor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tordedor.task.DeleteRemindersTask;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its tabs, the Active and Completed lists, search, the add action, rows and the
 * reschedule check on start. Reminders are stored through the add screen's save action.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderListTabsActivityTest {

    /**
     * The add screen built by the last store() call; tests use it as the context for tasks and
     * read its result intent.
     */
    private ReminderAddActivity add;

    @Before
    public void setUp() {
        // Runs every AsyncTask body inline; idle() then delivers the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private Intent addIntent(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), ReminderAddActivity.class).putExtra("type", type);
    }

    /** Saves a reminder through the add screen's save action, days ahead at hour:00. */
    private void store(Intent intent, String name, int days, int hour, String advance) {
        // setup() creates the views; the save below reads these fields and the two text boxes.
        add = Robolectric.buildActivity(ReminderAddActivity.class, intent).setup().get();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        add.year = c.get(Calendar.YEAR);
        add.month = c.get(Calendar.MONTH);
        add.day = c.get(Calendar.DAY_OF_MONTH);
        add.hour = hour;
        add.minute = 0;
        ((EditText) add.findViewById(R.id.edtName)).setText(name);
        ((EditText) add.findViewById(R.id.edtAdvanced)).setText(advance);
        shadowOf(add).clickMenuItem(R.id.action_save);
        idle();
    }

    private ReminderListTabsActivity start() {
        ReminderListTabsActivity a = Robolectric.buildActivity(ReminderListTabsActivity.class).setup().get();
        idle();
        return a;
    }

    private RecyclerView list(ReminderListTabsActivity a, int tab) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the fragment for the tab at that position.
        RecyclerView rv = a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab)
                .getView().findViewById(R.id.rvReminder);
        // Without measure and layout the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null; 4000 px is taller than the rows these
        // tests store.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 4000);
        return rv;
    }

    private View row(ReminderListTabsActivity a, int tab, int position) {
        return list(a, tab).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row: "#" when its date header shows, the name, "!" when marked advance. */
    private String rows(ReminderListTabsActivity a, int tab) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list(a, tab).getAdapter().getItemCount(); i++) {
            View row = row(a, tab, i);
            // For example "#Gym!" is a row showing its date header, named Gym and marked as
            // advance.
            s.append(row.findViewById(R.id.txtDateSeperator).getVisibility() == View.VISIBLE ? "#" : "")
                    .append(((TextView) row.findViewById(R.id.txtReminder)).getText())
                    .append(row.findViewById(R.id.txtReminderAdvance).getVisibility() == View.VISIBLE ? "!" : "")
                    .append(',');
        }
        return s.toString();
    }

    // Stored out of time order: Call the day after tomorrow, Gym and Bills tomorrow
    private void storeThree() {
        // Types 3, 8 and 5; the tap test later expects type 8 back for Gym.
        store(addIntent(3), "Call", 2, 8, "");
        store(addIntent(8), "Gym", 1, 10, "30");
        store(addIntent(5), "Bills", 1, 12, "");
    }

    @Test
    public void startsOnActiveTabListingRemindersByTimeWithDayHeadersAndAdvanceRow() {
        storeThree();
        ReminderListTabsActivity a = start();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Active", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("Completed", tabs.getTabAt(1).getText().toString());
        assertEquals("Backup", tabs.getTabAt(2).getText().toString());
        // Gym's advance row sorts first and carries tomorrow's header. Gym and Bills follow on the
        // same day without one, and Call starts the next day with a header.
        assertEquals("#Gym!,Gym,Bills,#Call,", rows(a, 0));

        // a pager keeping one tab aside rebuilds the Active list's view on the way back to it
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        // With one page kept on each side, moving to tab 2 drops tab 0's view, and coming back
        // rebuilds it, so the same rows must load again.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        idle();
        assertEquals("#Gym!,Gym,Bills,#Call,", rows(a, 0));
    }

    @Test
    public void searchFiltersByNameAndClosingItOrAReloadRestoresTheList() {
        storeThree();
        ReminderListTabsActivity a = start();
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gY", false);
        assertEquals("#Gym!,Gym,", rows(a, 0));
        search.collapseActionView();
        assertEquals("#Gym!,Gym,Bills,#Call,", rows(a, 0));

        // back from the add screen with a change: the lists reload and the search closes
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gY", false);
        // Request code 2 is the one the add action uses. A change result reloads the lists and
        // closes the search, so the full list shows.
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("REMINDER_ACTION", 2));
        idle();
        assertFalse(search.isActionViewExpanded());
        assertEquals("#Gym!,Gym,Bills,#Call,", rows(a, 0));
    }

    @Test
    public void completedReminderMovesToCompletedTab() {
        storeThree();
        // Runs with the last add screen as context. Afterwards Bills is the first row of tomorrow
        // and takes the header, and Gym shows on Completed without its advance row.
        new DeleteRemindersTask(add).execute(2); // Gym, the second stored
        idle();
        ReminderListTabsActivity a = start();
        assertEquals("#Bills,#Call,", rows(a, 0));
        assertEquals("#Gym,", rows(a, 1));
    }

    @Test
    public void addActionListsTypesStartsAddScreenAndItsResultReloadsTheList() {
        ReminderListTabsActivity a = start();
        assertEquals("", rows(a, 0));
        shadowOf(a).clickMenuItem(R.id.action_add);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Eleven types are offered, and picking position 3 starts the add screen with type 3.
        assertEquals(11, types.getCount());
        shadowOf(types).performItemClick(3);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReminderAddActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.intent.getIntExtra("type", -1));
        assertEquals(2, started.requestCode);

        store(started.intent, "Dentist", 1, 9, "");
        // Storing alone does not refresh the list; only the delivered result does.
        assertEquals("", rows(a, 0));
        // The add screen's own result intent is handed back under the request that started it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        assertEquals("#Dentist,", rows(a, 0));
    }

    @Test
    public void tappingRowOpensAddScreenInEditModeForItsReminder() {
        storeThree();
        ReminderListTabsActivity a = start();
        // the advance row of Gym: reminder 2, occurrence 3
        row(a, 0, 0).findViewById(R.id.cardReminderItem).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReminderAddActivity.class.getName(), started.intent.getComponent().getClassName());
        // The intent carries the reminder's id, even when the tapped row is an advance occurrence.
        assertEquals(2, started.intent.getIntExtra("id", -1));
        assertEquals(8, started.intent.getIntExtra("type", -1));
        assertEquals(2, started.requestCode);
    }

    @Test
    public void rowCategoryImageLoadsFromItsPinnedMipmap() throws Exception {
        // The mipmap ids must equal these fixed values, in this order, or the test fails before
        // any image is loaded.
        assertArrayEquals(new int[]{0x7f0d0003, 0x7f0d0004, 0x7f0d0005, 0x7f0d0006, 0x7f0d0007,
                        0x7f0d0008, 0x7f0d0009, 0x7f0d000a, 0x7f0d000b, 0x7f0d000c, 0x7f0d000d},
                new int[]{R.mipmap.anniversary, R.mipmap.bills, R.mipmap.birthday, R.mipmap.calls,
                        R.mipmap.custom, R.mipmap.exercises, R.mipmap.grocery, R.mipmap.medicines,
                        R.mipmap.meetings, R.mipmap.tv_show, R.mipmap.wake_up});
        // Emptied so the only cache key after loading belongs to the row's image.
        ImageLoader.getInstance().clearMemoryCache();
        store(addIntent(3), "Call", 1, 8, "");
        ImageView image = (ImageView) row(start(), 0, 0).findViewById(R.id.imgCategory);
        // The loader decodes off the main thread; this polls up to 500 times at 10 ms, about 5
        // seconds, draining the looper each time.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(image.getDrawable());
        // what the loader decoded and shows is the calls image, type 3's
        String key = ImageLoader.getInstance().getMemoryCache().keys().iterator().next();
        assertTrue(key, key.startsWith("drawable://" + R.mipmap.calls + "_"));
    }

    @Test
    public void createStartsRescheduleOnceWhenAnAlarmIsMissing() {
        store(addIntent(3), "Call", 1, 8, "");
        Application app = RuntimeEnvironment.getApplication();
        // Leaves a stored occurrence without an alarm, which is the case the start check looks
        // for.
        ReminderDbHelper.cancelAlarm(app, new BackupValidator(app).getOccurrences().get(0).getId());
        ActivityController<ReminderListTabsActivity> c =
                Robolectric.buildActivity(ReminderListTabsActivity.class).setup();
        idle();
        // This takes the started intent off the queue, so the null check below only sees a new
        // start.
        assertEquals(BootService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Recreating runs create again with saved state; no second BootService start may follow.
        c.recreate();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
