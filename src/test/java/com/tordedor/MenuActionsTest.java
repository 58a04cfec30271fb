/*
 * Robolectric tests of the list screen's menu, run with AsyncTasks executing inline. A fake
 * contacts provider backed by a static row table feeds the birthday import, and the tests check
 * both the stored reminders and the active list. The more-apps and privacy-policy loaders are
 * pointed at a local stub server through the JVM's HTTP proxy properties. tearDown stops that
 * server and clears the properties, so no state carries over into the next test.
 */
package com.tordedor;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tordedor.fragment.ReminderListFragment;
import com.tordedor.model.Reminder;
import com.tordedor.stubs.AppServer;
import com.tordedor.task.MoreAppsLoader;
import com.tordedor.task.PrivacyPolicyLoader;
import com.tordedor.util.BackupValidator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.Manifest.permission.READ_CONTACTS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {
    private ReminderListTabsActivity activity;
    private AppServer server;

    /** Contacts data rows {name, mimetype, data1, data2} of the asked mimetype. */
    public static class Contacts extends ContentProvider {
        /**
         * Static and shared by every test: setUp resets it, and a test replaces it before the
         * click that queries it.
         */
        static String[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection; RowBuilder.add(column, value) fills only
            // the columns that projection names.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // args[0] is the mimetype being queried, so the phone row from setUp never turns
                // up in an event query.
                if (row[1].equals(args[0])) {
                    // START_DATE and TYPE are the data1 and data2 columns, so row[2] is the date
                    // text and row[3] the event type.
                    cursor.newRow().add(Event.DISPLAY_NAME, row[0]).add(Event.START_DATE, row[2])
                            .add(Event.TYPE, row[3]);
                }
            }
            return cursor;
        }

        // Not used
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Runs AsyncTasks on the calling thread, so an import completes inside click's idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the provider under the contacts authority, so the activity's contact queries
        // reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Holds only a phone row, so an import stores nothing unless a test puts event rows in.
        Contacts.rows = new String[][]{{"Ann", Phone.CONTENT_ITEM_TYPE, "555", "2"}};
        activity = Robolectric.buildActivity(ReminderListTabsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void click(int id) {
        // After the click, idling the main looper runs the posted work, such as dialogs and stored
        // results.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    private static String at9(Calendar day) {
        // "09:00" contains no pattern letters and is copied as-is, so a day of March 5th gives
        // "yyyy-MM-dd" of that day followed by " 09:00".
        return new SimpleDateFormat("yyyy-MM-dd 09:00").format(day.getTime());
    }

    @Test
    public void importStoresYearlyRemindersShownInActiveList() {
        // With permission granted but only the phone row present, the import stores no reminder.
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        click(R.id.action_import_birthdays);
        assertTrue(new BackupValidator(activity).getReminders().isEmpty());

        // A birthday still ahead this year, and a year-less anniversary already past
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.DATE, 2);
        Calendar born = (Calendar) ahead.clone();
        // The birth year lies forty years back, yet the expected time is this year's date two days
        // ahead.
        born.add(Calendar.YEAR, -40);
        Calendar past = Calendar.getInstance();
        // Written without a year ("--MM-dd") two days in the past, so its next date falls next
        // year.
        past.add(Calendar.DATE, -2);
        // and an event of type Other, which keeps the Reminder's default name and type
        Calendar other = (Calendar) ahead.clone();
        other.add(Calendar.DATE, 1);
        // Event types 3, 1 and 2 are birthday, anniversary and other; the expected rows turn them
        // into reminder types 0, 1 and 0.
        Contacts.rows = new String[][]{{"Bob", Event.CONTENT_ITEM_TYPE, new SimpleDateFormat("yyyy-MM-dd").format(born.getTime()), "3"},
                {"Ann", Event.CONTENT_ITEM_TYPE, new SimpleDateFormat("--MM-dd").format(past.getTime()), "1"},
                {"Cy", Event.CONTENT_ITEM_TYPE, new SimpleDateFormat("--MM-dd").format(other.getTime()), "2"}};
        click(R.id.action_import_birthdays);
        // The dialog the import showed is already closed, because the inline task has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Moves the past date on to next year, the date it is expected to be stored with.
        past.add(Calendar.YEAR, 1);
        ReminderListFragment active = (ReminderListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        List<String> rows = new ArrayList<>();
        for (Reminder shown : active.reminders) {
            // Rereads each shown reminder from the database by id, so the asserted values are the
            // stored ones.
            Reminder r = new BackupValidator(activity).getReminder(shown.getId());
            rows.add(r.getName() + " " + r.getType() + " " + r.getRepeatPosition() + " "
                    + r.getRepeatValue() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(r.getTime()));
        }
        // The expected order is +2 days, +3 days, then next year, which shows the active list
        // sorted by time; every row has repeat position 5 and value 1.
        assertEquals(Arrays.asList("Bob Birthday 0 5 1 " + at9(ahead), " 0 5 1 " + at9(other),
                "Ann Anniversary 1 5 1 " + at9(past)), rows);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("b", false);
        assertEquals(1, ((RecyclerView) active.getView().findViewById(R.id.rvReminder)).getAdapter().getItemCount());
    }

    @Test
    public void importAsksForContactsPermissionFirst() {
        // No permission is granted in this test, so the click asks for it before it reads
        // anything.
        Contacts.rows = new String[][]{{"Bob", Event.CONTENT_ITEM_TYPE, "--01-01", "3"}};
        click(R.id.action_import_birthdays);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        // 0 is PERMISSION_GRANTED; passing the result back runs the import the request held up.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        shadowOf(getMainLooper()).idle();
        assertEquals("Bob Birthday", new BackupValidator(activity).getReminders().get(0).getName());
    }

    /** Clicks the menu item and waits for the loader's dialog. */
    private AlertDialog dialogOf(int id) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        click(id);
        // Polls up to 500 × 10 ms, about five seconds, idling the main looper so the loader's
        // result can post its dialog; if no new dialog appears, the old one is returned and the
        // caller's assertion fails.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(int id) throws InterruptedException {
        return ((TextView) dialogOf(id).findViewById(android.R.id.message)).getText().toString();
    }

    private static String read(String name) throws Exception {
        // Expected content is read from files under stubs/appserver, relative to the test's
        // working directory.
        return new String(Files.readAllBytes(Paths.get("stubs/appserver", name)), "UTF-8");
    }

    private void startServer(boolean running) throws Exception {
        server = AppServer.start(0);
        // The standard http.proxyHost and http.proxyPort properties route plain HTTP from Java URL
        // connections to the stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // When stopped, the proxy still points at the dead port, so every request fails to
        // connect.
        if (!running) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void moreAppsListsOtherAppsAndPolicyShowsItsText() throws Exception {
        startServer(true);
        List<String> expected = new ArrayList<>();
        JSONArray apps = new JSONArray(read("moreapps.json"));
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            // The app's own package is left out of the expected names.
            if (!app.getString("package").equals(activity.getPackageName())) {
                expected.add(app.getString("name"));
            }
        }
        ListAdapter items = dialogOf(R.id.action_more_apps).getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            names.add(items.getItem(i).toString());
        }
        assertEquals(expected, names);
        // Makes sure the stub data does list this app, so the filter really has something to
        // remove.
        assertTrue(expected.size() < apps.length());

        assertEquals(read("privacypolicy.txt"), message(R.id.action_privacy_policy));
    }

    @Test
    public void serverDownGivesNullAndSaysLoadFailed() throws Exception {
        startServer(false);
        // Called directly on the test thread, each loader returns null when the connection fails.
        assertNull(new MoreAppsLoader(activity).loadInBackground());
        assertNull(new PrivacyPolicyLoader(activity).loadInBackground());
        String failed = activity.getString(R.string.load_failed);
        // Both menu items show the load_failed text as their dialog's message.
        assertEquals(failed, message(R.id.action_more_apps));
        assertEquals(failed, message(R.id.action_privacy_policy));
    }
}
