/*
 * Holds the application context and copies the database file byte for byte to a backup file, or
 * from one back over it. init has to run before backup or restore, since both look up the database
 * path through the stored context.
 */
package com.tordedor.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the database file out to a backup file and back. BackupValidator closes the database
 * after every call and does not use WAL, so the single file holds all data.
 */
public class ExternalStorage {

    private static Context context;

    public static void init(Context context) {
        // The application context is kept, not the caller's, so the static field does not hold on
        // to an activity.
        ExternalStorage.context = context.getApplicationContext();
    }

    public static void backup(File dest) throws IOException {
        copy(getDatabaseFile(), dest);
    }

    public static void restore(File src) throws IOException {
        copy(src, getDatabaseFile());
    }

    private static File getDatabaseFile() {
        return context.getDatabasePath(BackupValidator.DATABASE_NAME);
    }

    private static void copy(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        // Missing parent folders are created; a parent that cannot be made stops the copy before
        // any file is opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
