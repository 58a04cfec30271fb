/*
 * Turns contact event dates into calendars by trying a fixed list of patterns in order, the first
 * that parses winning. Parsed dates keep the base calendar's time of day, and getNextDate moves a
 * date to its next yearly occurrence from now.
 */
package com.tordedor.util;

import com.tordedor.model.Holiday;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads contact event dates, which come as yyyy-MM-dd or, without a year, as --MM-dd.
 */
public class BirthdayDateHelper {

    public Calendar getBaseCalendar() {
        return Calendar.getInstance();
    }

    /**
     * The date of text at base's time of day. A date without a year takes base's year. Returns
     * null when no pattern fits.
     */
    public Calendar parseDate(String text, Calendar base) {
        return parseDate(text, base, getHolidays());
    }

    public List<Holiday> getHolidays() {
        List<Holiday> holidays = new ArrayList<>();
        // The full pattern is tried first; a yearless text such as --05-17 fails it and falls
        // through to the second.
        holidays.add(new Holiday("yyyy-MM-dd"));
        holidays.add(new Holiday("--MM-dd"));
        return holidays;
    }

    /**
     * The next day of the date in text: this year's, unless that day is already past, else next
     * year's. The time of day is now's.
     */
    public Calendar getNextDate(String text, List<Holiday> holidays) {
        Calendar base = getBaseCalendar();
        Calendar next = parseDate(text, base, holidays);
        // Even a full date drops its year: 1990-05-17 becomes 17 May of this year. text must fit a
        // pattern, or next is null and this line throws.
        next.set(Calendar.YEAR, base.get(Calendar.YEAR));
        // next carries base's time of day, so today's date equals base and is kept; only days
        // already gone move to next year.
        if (next.before(base)) {
            next.add(Calendar.YEAR, 1);
        }
        return next;
    }

    private Calendar parseDate(String text, Calendar base, List<Holiday> holidays) {
        for (Holiday holiday : holidays) {
            String pattern = holiday.getPattern();
            boolean hasYear = pattern.contains("y");
            // A date without a year is read in the leap year 2000, so that 29 February parses
            SimpleDateFormat format = new SimpleDateFormat(hasYear ? pattern : "yyyy" + pattern);
            // Strict parsing rejects impossible dates such as 2017-02-30 instead of rolling them
            // into March.
            format.setLenient(false);
            try {
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(format.parse(hasYear ? text : "2000" + text));
                Calendar date = (Calendar) base.clone();
                // date comes from base, which is lenient: 29 February set in a non-leap base year
                // rolls over to 1 March.
                date.set(hasYear ? parsed.get(Calendar.YEAR) : base.get(Calendar.YEAR),
                        parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH));
                return date;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
