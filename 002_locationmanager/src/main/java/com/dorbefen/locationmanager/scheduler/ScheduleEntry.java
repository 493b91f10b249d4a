/*
 * Parses one schedule line into a set of day numbers and a start and end time, and reports whether
 * a day is covered. The first delimited section lists days, and the second holds the two times.
 * Callers run alignToDate to move start and end onto a real date's year and day before comparing
 * them with that date.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.StringDecoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleEntry {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));

    public Calendar start;
    public Calendar end;
    /**
     * Holds boxed Integer day numbers; containsDay boxes its int argument, so List.contains
     * compares by value.
     */
    private List days = new ArrayList();

    public ScheduleEntry(String line) {
        parse(line);
    }

    public void alignToDate(Calendar date) {
        // FORCE Start/End to same year, day as passed-in Date
        this.start.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        this.end.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.end.set(Calendar.YEAR, date.get(Calendar.YEAR));

        // A window whose end time is earlier than its start, such as 22:00 to 06:00, crosses
        // midnight, so end moves to the next day and stays after start.
        if (this.end.before(this.start)) {
            this.end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parse(String line) {
        String[] sections = line.split(StringDecoder.decode(""));

        // Parse day-numbers
        if (sections[0].contains(StringDecoder.decode(""))) {
            String[] ranges = sections[0].split(StringDecoder.decode(""));

            // Range form: first value is the starting day and second the count, so 2 and 5 yield
            // days 2, 3, 4, 5 and 6.
            Integer dayOfWeek = Integer.parseInt(ranges[0]);
            Integer numberOfDays = Integer.parseInt(ranges[1]);
            for (int i=0; i<numberOfDays; i++) {
                this.days.add(dayOfWeek + i);
            }
        } else {
            // List form: each delimited value becomes one day.
            String[] ranges = sections[0].split(StringDecoder.decode(""));
            for (int i = 0; i < ranges.length; i++) {
                this.days.add(Integer.parseInt(ranges[i]));
            }
        }

        // Parse date-range
        String[] ranges = sections[1].split(StringDecoder.decode(""));
        try {
            this.start = Calendar.getInstance(Locale.US);
            this.start.setTime(dateFormat.parse(ranges[0]));
            this.end = Calendar.getInstance(Locale.US);
            this.end.setTime(dateFormat.parse(ranges[1]));

        } catch (ParseException e) {
            TSLog.logError(StringDecoder.decode("") + sections[1]);
            e.printStackTrace();
            // The unchecked wrapper lets the constructor fail without a throws clause;
            // ScheduleService catches it and skips the entry.
            throw new IllegalArgumentException(e);
        }
    }

    public Boolean containsDay(int day) {
        return this.days.contains(day);
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + dateFormat.format(this.start.getTime()) + StringDecoder.decode("") + dateFormat.format(this.end.getTime()) + StringDecoder.decode("") + this.days.toString() + StringDecoder.decode("");
    }
}
