/*
 * Keeps reminders and their alarm occurrences in two SQLite tables and maps rows to Reminder and
 * Occurrence objects. Each public method opens the database, does one thing and closes it again,
 * so callers hold no connection between calls. Lists for the screens come from a join that yields
 * one Reminder per occurrence, carrying that occurrence's id as request code, its time and its
 * type; getReminder and getArchivedReminders read the reminder table alone. The occurrence id
 * doubles as the request code of its alarm.
 */
package com.tordedor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.tordedor.model.Occurrence;
import com.tordedor.model.Reminder;

import java.util.ArrayList;

/**
 * The reminder database: the reminders and the occurrences (alarms) of each. WAL is off and every
 * method closes the database when done, so the database file can be copied out and back in.
 */
public class BackupValidator extends SQLiteOpenHelper {
    /**
     * File name under the app's database folder; ExternalStorage copies this file.
     */
    public static final String DATABASE_NAME = "tordedor.db";
    /**
     * These table names are also what BackupFileValidator looks for in a backup file.
     */
    public static final String TABLE_REMINDERS = "reminders";
    public static final String TABLE_OCCURRENCES = "occurrences";
    /**
     * onUpgrade does nothing, so raising this number alone would keep the old schema.
     */
    private static final int DATABASE_VERSION = 1;

    // reminders columns
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_REPEAT_POSITION = "repeat_position";
    private static final String KEY_REPEAT_VALUE = "repeat_value";
    private static final String KEY_ADVANCE_MINUTES = "advance_minutes";
    private static final String KEY_ADVANCED_POSITION = "advanced_position";
    private static final String KEY_STATUS = "status";
    // occurrences columns besides id, time and type
    private static final String KEY_REMINDER_ID = "reminder_id";

    // One row per occurrence: the reminder's columns, then the occurrence's id, time and type
    private static final String SELECT_ROWS = "SELECT r.*, o." + KEY_ID + " AS occurrence_id, o." + KEY_TIME
            + " AS occurrence_time, o." + KEY_TYPE + " AS occurrence_type FROM " + TABLE_REMINDERS + " r JOIN "
            + TABLE_OCCURRENCES + " o ON o." + KEY_REMINDER_ID + " = r." + KEY_ID;

    public BackupValidator(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Before API 16 WAL is never on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // With WAL on, recent writes could sit in a separate -wal file, and a copy of the main
            // file alone would miss them.
            setWriteAheadLoggingEnabled(false);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again, so an old request
        // code is not reused by a new occurrence.
        db.execSQL("CREATE TABLE " + TABLE_REMINDERS + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_PHONE + " TEXT, "
                + KEY_EMAIL + " TEXT, "
                + KEY_TYPE + " INTEGER, "
                + KEY_TIME + " INTEGER, "
                + KEY_REPEAT_POSITION + " INTEGER, "
                + KEY_REPEAT_VALUE + " INTEGER, "
                + KEY_ADVANCE_MINUTES + " INTEGER, "
                + KEY_ADVANCED_POSITION + " INTEGER, "
                + KEY_STATUS + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_OCCURRENCES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_REMINDER_ID + " INTEGER, "
                + KEY_TIME + " INTEGER, "
                + KEY_TYPE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    /**
     * Inserts the reminder, or writes it back under its own id when it has one, and returns its id.
     */
    public int saveReminder(Reminder reminder) {
        ContentValues values = new ContentValues();
        // Zero or below means a new reminder, so the id is left out and SQLite assigns the next
        // one.
        if (reminder.getId() > 0) {
            values.put(KEY_ID, reminder.getId());
        }
        values.put(KEY_NAME, reminder.getName());
        values.put(KEY_MESSAGE, reminder.getMessage());
        values.put(KEY_PHONE, reminder.getPhone());
        values.put(KEY_EMAIL, reminder.getEmail());
        values.put(KEY_TYPE, reminder.getType());
        values.put(KEY_TIME, reminder.getTime());
        values.put(KEY_REPEAT_POSITION, reminder.getRepeatPosition());
        values.put(KEY_REPEAT_VALUE, reminder.getRepeatValue());
        values.put(KEY_ADVANCE_MINUTES, reminder.getAdvanceMinutes());
        values.put(KEY_ADVANCED_POSITION, reminder.getAdvancedPosition());
        values.put(KEY_STATUS, reminder.getStatus());
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_REPLACE turns an existing id into a rewrite: the old row is deleted and the new
        // values inserted under the same id, so saving reminder 7 again keeps id 7. On failure the
        // result is -1.
        long id = db.insertWithOnConflict(TABLE_REMINDERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return (int) id;
    }

    /**
     * Inserts the occurrence and returns its id, the request code of its alarm.
     */
    public int addOccurrence(Occurrence occurrence) {
        ContentValues values = new ContentValues();
        values.put(KEY_REMINDER_ID, occurrence.getReminderId());
        values.put(KEY_TIME, occurrence.getTime());
        values.put(KEY_TYPE, occurrence.getType());
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 when the row cannot be written, and that value is returned as is.
        long id = db.insert(TABLE_OCCURRENCES, null, values);
        db.close();
        return (int) id;
    }

    public void updateOccurrenceTime(int id, long time) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME, time);
        SQLiteDatabase db = getWritableDatabase();
        // An id with no row updates nothing and raises no error.
        db.update(TABLE_OCCURRENCES, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void updateStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        SQLiteDatabase db = getWritableDatabase();
        // Status 0 is active and 1 archived, as read by getActiveReminders and
        // getArchivedReminders; an unknown id changes nothing.
        db.update(TABLE_REMINDERS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    // Deletes the reminder and its occurrences
    public void deleteReminder(int id) {
        String[] args = new String[]{String.valueOf(id)};
        SQLiteDatabase db = getWritableDatabase();
        // Both deletes run on one connection, the occurrences matched by reminder_id and the
        // reminder by id, with the same argument.
        db.delete(TABLE_OCCURRENCES, KEY_REMINDER_ID + " = ?", args);
        db.delete(TABLE_REMINDERS, KEY_ID + " = ?", args);
        db.close();
    }

    public void deleteOccurrence(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_OCCURRENCES, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * The reminder with its own stored time, or null when there is none with this id.
     */
    public Reminder getReminder(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_REMINDERS, null, KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        Reminder reminder = null;
        if (cursor.moveToFirst()) {
            // The row has no occurrence, so readReminder leaves the alarm type at 1 and the time
            // is the reminder's own.
            reminder = readReminder(cursor);
        }
        cursor.close();
        db.close();
        return reminder;
    }

    // One row per occurrence, of every reminder
    public ArrayList<Reminder> getReminders() {
        // No WHERE clause, so active and archived reminders both appear, each once per occurrence.
        return getRows(SELECT_ROWS, null);
    }

    // One row per occurrence of the reminders with status 0
    public ArrayList<Reminder> getActiveReminders() {
        // Archived reminders and reminders without occurrences are absent.
        return getRows(SELECT_ROWS + " WHERE r." + KEY_STATUS + " = ?", new String[]{"0"});
    }

    // One row per reminder with status 1
    public ArrayList<Reminder> getArchivedReminders() {
        ArrayList<Reminder> reminders = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No join here, so the time is the reminder's own and no request code is set.
        Cursor cursor = db.query(TABLE_REMINDERS, null, KEY_STATUS + " = ?", new String[]{"1"},
                null, null, null);
        while (cursor.moveToNext()) {
            reminders.add(readReminder(cursor));
        }
        cursor.close();
        db.close();
        return reminders;
    }

    public ArrayList<Occurrence> getOccurrences() {
        // Null selection, arguments and order return every occurrence in the table's own order.
        return getOccurrences(null, null, null);
    }

    public ArrayList<Occurrence> getOccurrences(int reminderId) {
        return getOccurrences(KEY_REMINDER_ID + " = ?", new String[]{String.valueOf(reminderId)}, null);
    }

    // The main occurrences (type 1) of the reminder, by time
    public ArrayList<Occurrence> getDayOccurrences(int reminderId) {
        // Advance occurrences (type 0) are left out; ordering by time puts the earliest first.
        return getOccurrences(KEY_REMINDER_ID + " = ? AND " + KEY_TYPE + " = ?",
                new String[]{String.valueOf(reminderId), "1"}, KEY_TIME);
    }

    // The occurrence with this id (its alarm's request code), or null
    public Occurrence getOccurrence(int id) {
        ArrayList<Occurrence> occurrences = getOccurrences(KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        // The id is the primary key, so the list has at most one element.
        return occurrences.isEmpty() ? null : occurrences.get(0);
    }

    private ArrayList<Occurrence> getOccurrences(String selection, String[] args, String orderBy) {
        ArrayList<Occurrence> occurrences = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // A selection with ? placeholders takes args in order; a null orderBy leaves the order to
        // SQLite.
        Cursor cursor = db.query(TABLE_OCCURRENCES, null, selection, args, null, null, orderBy);
        while (cursor.moveToNext()) {
            Occurrence occurrence = new Occurrence();
            occurrence.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            occurrence.setReminderId(cursor.getInt(cursor.getColumnIndex(KEY_REMINDER_ID)));
            occurrence.setTime(cursor.getLong(cursor.getColumnIndex(KEY_TIME)));
            occurrence.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
            occurrences.add(occurrence);
        }
        cursor.close();
        db.close();
        return occurrences;
    }

    // Rows of SELECT_ROWS, each carrying its occurrence's id, time and type
    private ArrayList<Reminder> getRows(String sql, String[] args) {
        ArrayList<Reminder> reminders = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // readReminder fills the reminder's own id, time and type first; the lines below then
            // replace the time with the occurrence's and set the request code and alarm type from
            // it.
            Reminder reminder = readReminder(cursor);
            reminder.setRequestCode(cursor.getInt(cursor.getColumnIndex("occurrence_id")));
            reminder.setTime(cursor.getLong(cursor.getColumnIndex("occurrence_time")));
            reminder.setAlarmType(cursor.getInt(cursor.getColumnIndex("occurrence_type")));
            reminders.add(reminder);
        }
        cursor.close();
        db.close();
        return reminders;
    }

    // Reads the reminder columns; a row without an occurrence counts as a main one
    private Reminder readReminder(Cursor cursor) {
        Reminder reminder = new Reminder();
        // Columns are found by name, so this works for the plain table query and for the join,
        // whose occurrence columns carry other names.
        reminder.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        reminder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        reminder.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
        reminder.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PHONE)));
        reminder.setEmail(cursor.getString(cursor.getColumnIndex(KEY_EMAIL)));
        reminder.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
        reminder.setTime(cursor.getLong(cursor.getColumnIndex(KEY_TIME)));
        reminder.setRepeatPosition(cursor.getInt(cursor.getColumnIndex(KEY_REPEAT_POSITION)));
        reminder.setRepeatValue(cursor.getInt(cursor.getColumnIndex(KEY_REPEAT_VALUE)));
        reminder.setAdvanceMinutes(cursor.getInt(cursor.getColumnIndex(KEY_ADVANCE_MINUTES)));
        reminder.setAdvancedPosition(cursor.getInt(cursor.getColumnIndex(KEY_ADVANCED_POSITION)));
        reminder.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
        // This is the default for single-table reads; getRows overwrites it with the joined
        // occurrence's type.
        reminder.setAlarmType(1);
        return reminder;
    }
}
