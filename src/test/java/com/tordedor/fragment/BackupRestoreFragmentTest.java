/*
 * Tests the backup tab of the list screen. A backup writes one file to StoragePaths.BACKUP_DIR;
 * the rows list those files; a restore, started from a row or through FileChooserActivity,
 * replaces the stored reminders and starts BootService with isRestore; share and delete act on the
 * tapped file; and unmounted storage is refused. setUp mounts storage, grants the storage
 * permissions and empties the directory. start() finds the fragment and clears the services
 * started at launch, so later checks see only a restore's start. The dialog helpers always act on
 * the latest AlertDialog, which is the one the previous step showed.
 */
package com.tordedor.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordedor.BootService;
import com.tordedor.R;
import com.tordedor.ReminderAddActivity;
import com.tordedor.ReminderListTabsActivity;
import com.tordedor.filemanager.FileChooserActivity;
import com.tordedor.model.Occurrence;
import com.tordedor.model.Reminder;
import com.tordedor.task.ReminderScheduleTask;
import com.tordedor.util.BackupValidator;
import com.tordedor.util.ReminderDbHelper;
import com.tordedor.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreFragmentTest {
    private Application app;
    private File dir;
    private ReminderListTabsActivity activity;
    private BackupRestoreFragment frag;

    @Before
    public void setUp() {
        // AsyncTask bodies run inline, so the backup and restore work finishes within click() or
        // yes().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(StoragePaths.BACKUP_DIR);
        // Emptied so backup() can require exactly one file.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(ReminderListTabsActivity.class).setup().get();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BackupRestoreFragment) {
                frag = (BackupRestoreFragment) f;
            }
        }
        // Discards services started while the screen opened, so getNextStartedService later
        // returns only what a restore starts.
        shadowOf(app).clearStartedServices();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void save(String name) {
        // The add screen serves only as the context the schedule task needs.
        ReminderAddActivity add = Robolectric.buildActivity(ReminderAddActivity.class,
                new Intent(app, ReminderAddActivity.class).putExtra("type", 9)).setup().get();
        Reminder r = new Reminder();
        r.setName(name);
        r.setType(9);
        // A day ahead, so the time is valid and the task stores the reminder and sets its alarm.
        r.setTime(System.currentTimeMillis() + 86400000L);
        new ReminderScheduleTask(add).execute(r);
        idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Reminder r : new BackupValidator(app).getReminders()) {
            names.add(r.getName());
        }
        return names;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void click(int id) {
        frag.getView().findViewById(id).performClick();
        idle();
    }

    private RecyclerView list() {
        RecyclerView rv = (RecyclerView) frag.getView().findViewById(R.id.rcvBackupRestore);
        // An 800x800 layout creates the row views that getChildAt(0) returns.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 800, 800);
        return rv;
    }

    // Taps the first row, then picks the given action of its popup menu
    private void rowAction(int action) {
        View row = list().getChildAt(0);
        // Tapping the row chooses the file. The same menu resource is inflated here, and its item
        // goes straight to the fragment's listener, which must report it handled.
        row.performClick();
        PopupMenu popup = new PopupMenu(activity, row);
        popup.inflate(R.menu.menu_backup_restore_options);
        assertTrue(frag.menuItemListener.onMenuItemClick(popup.getMenu().findItem(action)));
        idle();
    }

    private File backup() {
        click(R.id.btnBackup);
        assertEquals(app.getString(R.string.ask_backup_message), message());
        yes();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // Backup files are named TordeDor_Backup_ followed by digits.
        assertTrue(files[0].getName().matches("TordeDor_Backup_\\d+"));
        assertEquals(app.getString(R.string.backup_message), message());
        return files[0];
    }

    private void assertRestoreStarted() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("isRestore", false));
    }

    private int occurrenceOf(String name) {
        BackupValidator db = new BackupValidator(app);
        for (Occurrence o : db.getOccurrences()) {
            // Returns the first occurrence whose reminder has that name, or -1 when none does.
            if (db.getReminder(o.getReminderId()).getName().equals(name)) {
                return o.getId();
            }
        }
        return -1;
    }

    @Test
    public void backupIsListedAndRowRestoreBringsBackSavedData() {
        start();
        save("A");
        File file = backup();
        RecyclerView rv = list();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(file.getName(),
                ((TextView) rv.getChildAt(0).findViewById(R.id.txtFileName)).getText().toString());

        save("B");
        int alarmB = occurrenceOf("B");
        // B's alarm exists before the restore; afterwards B is gone from the data and its alarm is
        // cancelled as well.
        assertTrue(ReminderDbHelper.isAlarmSet(app, alarmB));
        rowAction(R.id.action_restore);
        assertEquals(app.getString(R.string.ask_restore_message), message());
        yes();

        assertEquals(Arrays.asList("A"), names());
        assertFalse(ReminderDbHelper.isAlarmSet(app, alarmB));
        assertEquals(app.getString(R.string.restore_message), message());
        assertRestoreStarted();
    }

    @Test
    public void chooserAnswerRestoresAndInvalidFileRestoresNothing() {
        start();
        save("A");
        File file = backup();
        save("B");

        click(R.id.btnRestore);
        // The restore button starts the chooser for a result; the chooser is built from that same
        // intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), request.getComponent().getClassName());
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request)
                .setup().get();
        ListView files = (ListView) chooser.findViewById(R.id.lstFiles);
        // ".." first, then the backup
        assertEquals(file.getName(), files.getItemAtPosition(1));
        // Choosing the file sets RESULT_OK, and that result, handed back to the list screen, leads
        // to the restore confirmation that yes() accepts.
        files.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        yes();
        assertEquals(Arrays.asList("A"), names());
        assertRestoreStarted();

        // a database, but without this app's occurrences table
        File junk = new File(dir, "other.db");
        // The file opens as a database and has a reminders table, but no occurrences table, so the
        // restore must reject it.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(junk, null);
        other.execSQL("CREATE TABLE reminders (id INTEGER)");
        other.close();
        save("C");
        // Delivers the chooser's answer straight to the fragment with the junk file's URI.
        frag.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        idle();
        assertEquals(app.getString(R.string.restore_invalid_message), message());
        yes();
        // The invalid file changes nothing: A and C stay, and no restore service starts.
        assertEquals(Arrays.asList("A", "C"), names());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareAndDeleteActOnTappedFile() throws Exception {
        File file = new File(dir, "TordeDor_Backup_7");
        file.createNewFile();
        start();

        // the start-up policy a device applies to the app's target, which Robolectric skips
        StrictMode.initVmDefaults(app.getApplicationInfo());
        rowAction(R.id.action_share);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the tapped file's file URI.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        rowAction(R.id.action_delete);
        yes();
        assertFalse(file.exists());
        assertEquals(0, list().getAdapter().getItemCount());
        // After deletion the list is empty and the no-backup text is shown.
        assertEquals(View.VISIBLE, frag.getView().findViewById(R.id.txtNoBackup).getVisibility());
    }

    @Test
    public void unavailableStorageShowsMessage() {
        start();
        // Unmounted after start() so the fragment loads normally; confirming the backup then shows
        // a toast and writes no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btnBackup);
        yes();
        assertEquals(app.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.listFiles().length);
    }
}
