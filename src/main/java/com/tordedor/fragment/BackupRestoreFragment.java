/*
 * Runs the backup screen, where the user creates, restores, shares and deletes backup files. Each
 * button first checks a storage permission. If the permission is held, the action goes ahead;
 * otherwise the fragment shows an explanation dialog or asks the system for the permission. Every
 * dialog answer comes back through one shared listener, keyed by a numeric id. The chosen file is
 * kept in selectedPath, set either by the file chooser result or by a tapped list row, and is read
 * later when the restore or delete confirmation is accepted, so a confirmation acts on whichever
 * path was set last. Background tasks report to listener fields. A successful backup or delete
 * reloads the file list, and a successful restore starts BootService and notifies the host
 * activity.
 */
package com.tordedor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordedor.BootService;
import com.tordedor.R;
import com.tordedor.adapter.BackupFileAdapter;
import com.tordedor.util.MessageHost;
import com.tordedor.util.AppUtils;
import com.tordedor.util.Analytics;
import com.tordedor.filemanager.FileChooserActivity;
import com.tordedor.task.BackupTask;
import com.tordedor.task.DeleteFileTask;
import com.tordedor.task.FileListTask;
import com.tordedor.util.AlertDialogHelper;
import com.tordedor.util.StoragePaths;
import com.tordedor.util.StorageUtils;
import com.tordedor.util.BackupFileValidator;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * Backup and restore of reminders on external storage.
 * Backup, restore, listing and deleting run in background tasks.
 * <p/>
 * After a successful restore, BootService is started with the restore flag.
 */
public class BackupRestoreFragment extends Fragment {

    private RecyclerView backupList;
    private Button backupButton, restoreButton;
    private BackupFileAdapter backupAdapter;
    private TextView noBackupText;
    /**
     * Path of the backup the user picked last, from the file chooser or from a list row. The
     * restore confirmation (id 4) and the delete confirmation (id 6) read it only once they are
     * accepted.
     */
    private String selectedPath = new String();
    /**
     * Made visible before each list load and hidden in listCallback; every use checks it for null
     * first.
     */
    private ProgressBar progressBar;

    /**
     * Shared by both buttons and dispatched on the view id. If the permission is held, the action
     * proceeds at once. If the system asks for a rationale, an explanation dialog is shown whose
     * Yes requests the permission again (ids 7 and 8). Otherwise the permission is requested
     * directly with code 222 or 333, and onRequestPermissionsResult continues the flow from there.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null || isAdded()) {
                switch (view.getId()) {
                    case R.id.btnBackup:
                        // Backup needs write access. Even with it, this only shows confirmation
                        // dialog id 3; the backup starts when that Yes reaches dialogCallback.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            // We have permission,
                            new AlertDialogHelper(getActivity(), loadString(R.string.ask_backup_title),
                                    loadString(R.string.ask_backup_message), loadString(R.string.alert_button_yes),
                                    loadString(R.string.alert_button_no), "", 3, dialogCallback);
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Explain to the user why we need to write the permission.
                                new AlertDialogHelper(getActivity(), loadString(R.string.sd_write_permission_title),
                                        loadString(R.string.sd_write_permission_message), loadString(R.string.alert_button_yes),
                                        loadString(R.string.alert_button_no), "", 7, dialogCallback);
                            } else {
                                // request the permission.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        222);
                            }
                        }
                        break;

                    case R.id.btnRestore:
                        // Restore needs only read access. The chooser is opened with request code
                        // 111, which onActivityResult matches.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // We have permission,
                            startActivityForResult(new Intent(getActivity(), FileChooserActivity.class), 111);
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Explain to the user why we need to read the permission.
                                new AlertDialogHelper(getActivity(), loadString(R.string.sd_read_permission_title),
                                        loadString(R.string.sd_read_permission_message), loadString(R.string.alert_button_yes),
                                        loadString(R.string.alert_button_no), "", 8, dialogCallback);
                            } else {
                                // request the permission.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        333);
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_backup_restore, container, false);
    }

    /**
     * Only looks up views. Listeners and the first list load are set up in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backupList = (RecyclerView) view.findViewById(R.id.rcvBackupRestore);
        backupButton = (Button) view.findViewById(R.id.btnBackup);
        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        noBackupText = (TextView) view.findViewById(R.id.txtNoBackup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    // Request codes: 222 write for backup, 333 read for restore, 444 read for the backup list.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 222:
                // An empty result array means the request was interrupted. In that case, and on a
                // denial, nothing happens and the user has to tap the button again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    new AlertDialogHelper(getActivity(), loadString(R.string.ask_backup_title),
                            loadString(R.string.ask_backup_message), loadString(R.string.alert_button_yes),
                            loadString(R.string.alert_button_no), "", 3, dialogCallback);

                }
                break;

            // Continues exactly where the granted branch of the restore button would have gone.
            case 333:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    startActivityForResult(new Intent(getActivity(), FileChooserActivity.class), 111);

                }
                break;

            // Runs the list load that onActivityCreated could not start without read access.
            case 444:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    new FileListTask(listCallback).execute();

                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backupButton.setOnClickListener(buttonClickListener);
        restoreButton.setOnClickListener(buttonClickListener);
        // Clearing the transformation method stops the button style from turning the labels into
        // capitals.
        backupButton.setTransformationMethod(null);
        restoreButton.setTransformationMethod(null);
        // The backup list needs read access. Dialog id 9 and request code 444 both lead back to
        // this same load, through dialogCallback and onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We have permission,
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            new FileListTask(listCallback).execute();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to read the permission.
                new AlertDialogHelper(getActivity(), loadString(R.string.sd_read_permission_title),
                        loadString(R.string.sd_read_permission_message), loadString(R.string.alert_button_yes),
                        loadString(R.string.alert_button_no), "", 9, dialogCallback);
            } else {
                // request the permission.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        444);
            }
        }
    }

    /**
     * Resolves a string resource through the host activity's resources.
     */
    public String loadString(int resId) {
        return getActivity().getResources().getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser can return no intent. Without a URI path there is no file to
        // validate, so every request code stops here.
        if (data == null || data.getData() == null || data.getData().getPath() == null) {
            return;
        }

        switch (requestCode) {
            // file chooser
            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    // Kept in the field because the restore itself starts later, when dialog id 4
                    // is accepted.
                    selectedPath = data.getData().getPath();
                    if (getActivity() == null || selectedPath == null) {
                        return;
                    }

                    BackupFileValidator restoreHelper = new BackupFileValidator(getActivity());
                    // Validating before confirming means an unusable file gets the invalid dialog
                    // (id 5, OK only, which dialogCallback ignores) instead of a restore attempt.
                    if (restoreHelper.isValid(new File(selectedPath))) {
                        new AlertDialogHelper(getActivity(), loadString(R.string.ask_restore_title),
                                loadString(R.string.ask_restore_message), loadString(R.string.alert_button_yes),
                                loadString(R.string.alert_button_no), "", 4, dialogCallback);
                    } else {
                        new AlertDialogHelper(getActivity(), loadString(R.string.restore_invalid_title),
                                loadString(R.string.restore_invalid_message), loadString(R.string.alert_button_ok), "",
                                "", 5, dialogCallback);
                    }

                }
                break;
        }
    }

    /**
     * Shared by both BackupTask modes. The task string given at construction comes back here and
     * picks the branch, compared without regard to case; any other string does nothing.
     */
    BackupTask.BackupListener backupCallback = new BackupTask.BackupListener() {
        @Override
        public void onBackupFinished(String task, boolean result) {
            // The task can finish after the user has left the screen, and without a host activity
            // no dialog can be shown.
            if (task == null || !isAdded() || getActivity() == null) {
                return;
            }

            if (task.equalsIgnoreCase("BACKUP")) {
                if (result) {
                    new AlertDialogHelper(getActivity(), loadString(R.string.backup_title),
                            loadString(R.string.backup_message), loadString(R.string.alert_button_ok), "",
                            "", 1, dialogCallback);

                    // Reloads the list so the new backup file appears.
                    new FileListTask(listCallback).execute();
                } else {
                    new AlertDialogHelper(getActivity(), loadString(R.string.backup_error_title),
                            loadString(R.string.backup_error_message), loadString(R.string.alert_button_ok), "",
                            "", 1, dialogCallback);
                }

                // Sent after either result dialog, so failures are counted too.
                Analytics.sendEvent("Backup", null, null, 0);
            } else if (task.equalsIgnoreCase("RESTORE")) {
                if (result) {
                    new AlertDialogHelper(getActivity(), loadString(R.string.restore_title),
                            loadString(R.string.restore_message), loadString(R.string.alert_button_ok), "",
                            "", 2, dialogCallback);

                    // BootService receives isRestore set to true. The host activity must implement
                    // RestoreListener, or the cast on the next line throws ClassCastException.
                    getActivity().startService(new Intent(getActivity(), BootService.class)
                            .putExtra("isRestore", true));

                    ((RestoreListener) getActivity()).onRestoreStarted();

                } else {
                    new AlertDialogHelper(getActivity(), loadString(R.string.restore_error_title),
                            loadString(R.string.restore_error_message), loadString(R.string.alert_button_ok), "",
                            "", 1, dialogCallback);
                }

                Analytics.sendEvent("Restore", null, null, 0);
            }
        }
    };

    // Dialog ids: 3 confirm backup, 4 confirm restore, 6 confirm delete,
    // 7 to 9 permission explanations for backup, restore and the backup list.
    AlertDialogHelper.DialogListener dialogCallback = new AlertDialogHelper.DialogListener() {
        // Only the positive button acts. Ids 1, 2 and 5 are information dialogs with no follow-up
        // here, and the negative and neutral handlers below do nothing.
        @Override
        public void onPositiveClick(int id, String text) {
            if (id == 3) {
                // The backup is written as a new file under BACKUP_DIR, and only when external
                // storage is available; otherwise a long toast explains why nothing happened.
                if (StorageUtils.isExternalStorageAvailable()) {
                    // BACKUP_DIR is joined to the name with no separator, so it needs its own
                    // trailing one. nextInt(99999) gives 0 to 99998, for example
                    // "TordeDor_Backup_4821".
                    String path = StoragePaths.BACKUP_DIR
                            + "TordeDor_Backup_"
                            + new Random().nextInt(99999);

                    // The result arrives in backupCallback with the task string BACKUP.
                    new BackupTask(getActivity(), backupCallback,
                            "BACKUP")
                            .execute(new File(path));
                } else {
                    // External storage not available
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(
                                    R.string.no_external_storage),
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == 4) {
                if (StorageUtils.isExternalStorageAvailable()) {

                    // Restores from whatever path selectedPath held when the dialog was confirmed.
                    new BackupTask(getActivity(), backupCallback,
                            "RESTORE")
                            .execute(new File(selectedPath));
                } else {
                    // External storage not available
                    Toast.makeText(
                            getActivity(),
                            getActivity()
                                    .getString(
                                            R.string.no_external_storage),
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == 6) {
                if (getActivity() != null) {
                    // deleteCallback reports the result and reloads the list on success.
                    new DeleteFileTask(deleteCallback).execute(selectedPath);
                }
            } else if (id == 7) {
                // Ids 7 to 9 are the permission explanation dialogs. Accepting one requests the
                // matching permission with the code that onRequestPermissionsResult expects.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        222);
            } else if (id == 8) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        333);
            } else if (id == 9) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        444);
            }
        }

        @Override
        public void onNegativeClick(int id, String text) {

        }

        @Override
        public void onNeutralClick(int id, String text) {

        }
    };

    /**
     * The host activity is cast to MessageHost to show the outcome, so it must implement that
     * interface.
     */
    DeleteFileTask.DeleteCallback deleteCallback = new DeleteFileTask.DeleteCallback() {
        @Override
        public void onDeleted(boolean result) {
            if (getActivity() == null) {
                return;
            }
            if (result) {
                ((MessageHost) getActivity()).showMessage(R.string.backup_deleted);
                // Reloads the list so the deleted file disappears from it.
                new FileListTask(listCallback).execute();
            } else {
                ((MessageHost) getActivity()).showMessage(R.string.backup_delete_error);
            }
        }
    };

    FileListTask.FileListListener listCallback = new FileListTask.FileListListener() {
        @Override
        public void onFilesLoaded(List<File> files) {
            if (getActivity() == null) {
                return;
            }
            // Hidden before the null check, so a failed load still stops the spinner.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // A null list shows the empty text but leaves any adapter from an earlier load in
            // place.
            if (files == null) {
                noBackupText.setVisibility(View.VISIBLE);
            } else {
                if (files.size() == 0) {
                    noBackupText.setVisibility(View.VISIBLE);
                } else {
                    noBackupText.setVisibility(View.GONE);
                }
                // Every successful load builds a new adapter and layout manager, so the list shows
                // the latest scan. Row taps go to tagClickListener.
                backupAdapter = new BackupFileAdapter((AppCompatActivity) getActivity(), files, tagClickListener);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                backupList.setLayoutManager(layoutManager);
                backupList.setAdapter(backupAdapter);
            }
        }
    };

    View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null) {
                return;
            }
            // Each row's tag holds a file name inside BACKUP_DIR. A tag "TordeDor_Backup_4821"
            // gives BACKUP_DIR + "TordeDor_Backup_4821".
            selectedPath = StoragePaths.BACKUP_DIR + view.getTag();
            // The tapped row anchors the popup, and the path stored above is what every menu
            // action uses.
            showPopupMenu(view);
        }
    };

    /**
     * Any exception while building or showing the menu is caught here, so the screen stays as it
     * was.
     */
    private void showPopupMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.getMenuInflater()
                    .inflate(R.menu.menu_backup_restore_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItemListener);
            popupMenu.show();

        } catch (Exception e) {
        }
    }

    /**
     * Acts on the path set by the row tap just before this popup opened.
     */
    PopupMenu.OnMenuItemClickListener menuItemListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (getActivity() == null) {
                        return false;
                    }

                    switch (item.getItemId()) {
                        // Uses the same validation and dialogs as a chooser result, so a listed
                        // file and a chosen file restore the same way.
                        case R.id.action_restore:
                            BackupFileValidator restoreHelper = new BackupFileValidator(getActivity());
                            if (restoreHelper.isValid(new File(selectedPath))) {
                                new AlertDialogHelper(getActivity(), loadString(R.string.ask_restore_title),
                                        loadString(R.string.ask_restore_message), loadString(R.string.alert_button_yes),
                                        loadString(R.string.alert_button_no), "", 4, dialogCallback);
                            } else {
                                new AlertDialogHelper(getActivity(), loadString(R.string.restore_invalid_title),
                                        loadString(R.string.restore_invalid_message), loadString(R.string.alert_button_ok), "",
                                        "", 5, dialogCallback);
                            }
                            return true;

                        case R.id.action_share:
                            // Sharing happens at once, with no confirmation dialog.
                            AppUtils.shareFile(getActivity(), selectedPath);
                            return true;

                        case R.id.action_delete:
                            // The delete itself waits until dialog id 6 is accepted.
                            new AlertDialogHelper(getActivity(), loadString(R.string.backup_delete_title),
                                    loadString(R.string.backup_delete_message), loadString(R.string.alert_button_yes),
                                    loadString(R.string.alert_button_no), "", 6, dialogCallback);
                            return true;
                    }
                    return false;
                }
            };

    /**
     * Host activities implement this. backupCallback casts the activity to it after a successful
     * restore.
     */
    public interface RestoreListener {
        void onRestoreStarted();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported each time the screen comes to the front.
        Analytics.trackScreen("Backup Restore");
    }

}
