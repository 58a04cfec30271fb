/*
 * Steps a start time forward by a repeat unit until it is after now, and moves a time back by an
 * advance amount; both work on clones.
 */
package com.tordedor.util;

import java.util.Calendar;

/**
 * Next times of repeating reminders and advance times. No method changes its argument.
 */
public class RecurrenceCalculator {

    public static Calendar nextHourly(Calendar start, int n) {
        return next(start, Calendar.HOUR_OF_DAY, n);
    }

    public static Calendar nextDaily(Calendar start, int n) {
        return next(start, Calendar.DAY_OF_MONTH, n);
    }

    public static Calendar nextWeekly(Calendar start, int n) {
        return next(start, Calendar.WEEK_OF_YEAR, n);
    }

    public static Calendar nextMonthly(Calendar start, int n) {
        return next(start, Calendar.MONTH, n);
    }

    public static Calendar nextYearly(Calendar start, int n) {
        return next(start, Calendar.YEAR, n);
    }

    /**
     * The time value units before the given one. unit is the position in R.array.advanced:
     * 0 minutes, 1 hours, 2 days, 3 weeks.
     */
    public static Calendar remindTime(Calendar calendar, int value, int unit) {
        // An unknown unit falls through the switch and returns an unchanged copy. For example,
        // 10:00 with value 2 and unit 1 gives 08:00.
        Calendar before = (Calendar) calendar.clone();
        switch (unit) {
            case 0:
                before.add(Calendar.MINUTE, -value);
                break;
            case 1:
                before.add(Calendar.HOUR_OF_DAY, -value);
                break;
            case 2:
                before.add(Calendar.DAY_OF_MONTH, -value);
                break;
            case 3:
                before.add(Calendar.WEEK_OF_YEAR, -value);
                break;
        }
        return before;
    }

    /**
     * The first of start + k * n fields (k = 0, 1, ...) that is after now. Each candidate is
     * counted from start, so a month end or 29 February is kept where the month allows it.
     */
    private static Calendar next(Calendar start, int field, int n) {
        // now is read once, so every candidate is compared with the same instant.
        long now = System.currentTimeMillis();
        Calendar next = (Calendar) start.clone();
        // A start already after now is returned as a plain copy. n must be positive when start is
        // not after now, or no candidate ever passes now. Example: monthly from 31 January gives
        // 28 or 29 February at k = 1 and 31 March at k = 2.
        for (int k = 1; next.getTimeInMillis() <= now; k++) {
            next = (Calendar) start.clone();
            next.add(field, k * n);
        }
        return next;
    }
}
