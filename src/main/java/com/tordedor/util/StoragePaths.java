package com.tordedor.util;

import android.os.Environment;

/**
 * Folders the app keeps on external storage.
 */
public class StoragePaths {

    // Ends with a separator, so a file name can be appended directly.
    public static final String BACKUP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/TordeDor/Backup/";
}
