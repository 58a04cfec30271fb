/*
 * Three calls write events, screens and exceptions to the Android log under one tag; the rest turn
 * calendars, millisecond times and contact date strings into display texts. Date and time patterns
 * use the default locale, except the short day name, which is fixed to English.
 */
package com.tordedor.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Event and screen logging (to the log only; no analytics service is used) and the date and time
 * texts the screens show.
 */
public class Analytics {
    private static final String TAG = "TordeDor";

    // English type names, in the order of ReminderAddActivity.setupTypeLayout
    private static final String[] TYPE_NAMES = {"Birthday", "Anniversary", "Meetings", "Calls",
            "Medicines", "Bills", "Grocery", "TV Show", "Exercises", "Custom", "Wake Up"};

    public static void sendEvent(String category, String action, String label, long value) {
        Log.i(TAG, "Event: " + category + ", " + action + ", " + label + ", " + value);
    }

    public static void trackScreen(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }

    // For example "Mon, 5 Jun 2017"
    public static String formatDate(Calendar calendar) {
        // Uses the default locale, so day and month names follow the device language.
        return new SimpleDateFormat("EEE, d MMM yyyy").format(calendar.getTime());
    }

    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatDate(calendar);
    }

    /**
     * Formats a contact event date such as 1990-05-17 or --05-17 (this year).
     */
    public static String formatDate(String contactDate) {
        // The text must fit yyyy-MM-dd or --MM-dd; otherwise parseDate returns null and getTime
        // throws a NullPointerException.
        BirthdayDateHelper helper = new BirthdayDateHelper();
        return formatDate(helper.parseDate(contactDate, helper.getBaseCalendar()));
    }

    // The current time, for example "14:05" or "2:05 PM"
    public static String formatTime(boolean is24) {
        return formatTime(System.currentTimeMillis(), is24);
    }

    public static String formatTime(boolean is24, int hour, int minute) {
        // Only hour and minute are set, so the date and seconds stay those of now; the formatted
        // text shows just hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(calendar.getTimeInMillis(), is24);
    }

    public static String formatTime(long time, boolean is24) {
        return new SimpleDateFormat(is24 ? "HH:mm" : "h:mm a").format(time);
    }

    public static String typeName(int type) {
        // type must be 0 to 10, the array's indexes; any other value throws
        // ArrayIndexOutOfBoundsException.
        return TYPE_NAMES[type];
    }

    public static boolean isPast(Calendar calendar) {
        return calendar.getTimeInMillis() < System.currentTimeMillis();
    }

    // Mon..Sun, as in R.array.days_of_week_short_name
    public static String getDayShortName(long time) {
        // English is fixed so the name matches the array's short day names whatever the device
        // language.
        return new SimpleDateFormat("EEE", Locale.ENGLISH).format(time);
    }
}
