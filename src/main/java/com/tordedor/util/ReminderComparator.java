/*
 * Compares the long times with Long.compareTo, so equal times give 0 and no int subtraction can
 * overflow.
 */
package com.tordedor.util;

import com.tordedor.model.Reminder;

import java.util.Comparator;

/**
 * Orders reminders by time, earliest first.
 */
public class ReminderComparator implements Comparator<Reminder> {

    @Override
    public int compare(Reminder reminder1, Reminder reminder2) {
        return Long.valueOf(reminder1.getTime()).compareTo(reminder2.getTime());
    }
}
