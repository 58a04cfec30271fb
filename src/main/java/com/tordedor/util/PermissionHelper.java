/*
 * Checks and requests the contacts read permission for one activity.
 */
package com.tordedor.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    // the activity's onRequestPermissionsResult expects this code
    private static final int REQUEST_READ_CONTACTS = 1;

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasContactPermission() {
        // Compares the current grant against PERMISSION_GRANTED; a denied or never-asked
        // permission gives false.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestContactPermission() {
        // Returns at once; the answer reaches the activity's onRequestPermissionsResult with code
        // 1.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
    }
}
