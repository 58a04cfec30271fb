/*
 * Opens a candidate file read-only and checks its schema table for the app's two table names.
 */
package com.tordedor.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Tells whether a file is a backup of this app: an SQLite database holding its two tables.
 */
public class BackupFileValidator {

    /**
     * The context is not used.
     */
    public BackupFileValidator(Context context) {
    }

    public boolean isValid(File file) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name IN (?, ?)",
                        new String[]{"table", BackupValidator.TABLE_REMINDERS, BackupValidator.TABLE_OCCURRENCES});
                try {
                    // The count is 2 only when both names exist as tables; other tables in the
                    // file do not change the answer.
                    return cursor.moveToFirst() && cursor.getInt(0) == 2;
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // A missing file, or one that is not an SQLite database, fails on open or on the query
            // and ends up here.
            return false;
        }
    }
}
