/*
 * Parses one schedule entry string into a set of day numbers plus start and end calendars, and can
 * later move both calendars onto a given date. The constructor parses at once, so an instance
 * either holds both calendars or construction threw. Callers test a day with containsDay and call
 * alignToDate before comparing start and end with real moments.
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
    /**
     * Holds Integer day values; a day listed twice is stored twice, which containsDay does not
     * mind.
     */
    private List days  = new ArrayList();
    public Calendar start;
    public Calendar end;
    /**
     * One formatter is shared by every instance for parsing and for toString, so both use the same
     * pattern.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));

    public ScheduleEntry(String entry) {
        this.parse(entry);
    }
    private void parse(String entry) {
        // The first part selects the days and the second holds the two times; an entry with no
        // second part fails at split[1] with ArrayIndexOutOfBoundsException rather than the
        // IllegalArgumentException below.
        String[] split = entry.split(StringDecoder.decode(""));
        int i;
        // Range form: the first number is the first day and the second is how many consecutive
        // days follow, e.g. 2 and 3 give days 2, 3, 4; a count of zero or less adds no days.
        if (split[0].contains(StringDecoder.decode(""))) {
            String[] dayParts = split[0].split(StringDecoder.decode(""));
            Integer daysMin = Integer.parseInt(dayParts[0]);
            Integer daysCount = Integer.parseInt(dayParts[1]);
            for (i=0;i<daysCount;i++) {
                this.days.add(daysMin + i);
            }
        } else {
            // List form: each part is parsed alone, and a non-numeric part throws
            // NumberFormatException.
            String[] dayParts = split[0].split(StringDecoder.decode(""));
            for (i=0;i<dayParts.length;i++) {
                this.days.add(Integer.parseInt(dayParts[i]));
            }
        }
        String[] times = split[1].split(StringDecoder.decode(""));
        try {
            this.start = Calendar.getInstance(Locale.US);
            this.start.setTime(dateFormat.parse(times[0]));
            this.end = Calendar.getInstance(Locale.US);
            this.end.setTime(dateFormat.parse(times[1]));

        } catch (ParseException e) {
            TSLog.logError(StringDecoder.decode("") + split[1]);
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Autoboxing makes day an Integer, so List.contains compares by value.
     */
    public Boolean containsDay(int day) {
        return this.days.contains(day);
    }

    /**
     * Only year and day-of-year are copied from date, so the parsed time fields remain; if end
     * then falls before start it moves one day on, e.g. 22:00 to 06:00 on day 100 becomes day 100
     * 22:00 to day 101 06:00.
     */
    public void alignToDate(Calendar date) {
        this.start.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        this.end.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.end.set(Calendar.YEAR, date.get(Calendar.YEAR));
        if (this.end.before(this.start)) {
            this.end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + dateFormat.format(this.start.getTime())
                + StringDecoder.decode("") + dateFormat.format(this.end.getTime())
                + StringDecoder.decode("") + this.days
                + StringDecoder.decode("");
    }
}
