/*
 * Runs as a sticky Android service that loads tracking schedules from shared preferences and, for
 * the current time, decides whether location tracking should start, stop or be re-checked later by
 * an alarm. onStartCommand registers on the default EventBus, rebuilds the schedule list from
 * Settings and calls checkSchedule. checkSchedule either posts a ScheduleEvent or sets a wake-up
 * alarm for ScheduleAlarmService. The service receives its own event in onEventBackgroundThread,
 * which saves the flag, re-checks the schedule and starts or stops BackgroundGeolocationService.
 * onDestroy cancels the alarm and unregisters from the bus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.StringDecoder;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    private static String prefsName = StringDecoder.decode("");
    /**
     * Set in onStartCommand and cleared in onDestroy; isInstanceCreated reads it.
     */
    private static ScheduleService instance = null;
    /**
     * Holds ScheduleEntry objects and is cleared and refilled on each start command. checkSchedule
     * takes the first match in this order.
     */
    private List schedules = new ArrayList();

    /**
     * Sets an RTC_WAKEUP alarm that starts {@link ScheduleAlarmService}
     *
     * @param flag true: start BGService; false: Stop BGService.
     * @param cal time at which the alarm fires
     */
    private void setAlarm(Boolean flag, Calendar cal) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
        TSLog.logMessage(StringDecoder.decode("") + flag + StringDecoder.decode("") + sdf.format(cal.getTime()) + StringDecoder.decode("") + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        // add flag for turn on/off BG service
        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        alarmIntent.putExtra(StringDecoder.decode(""), flag);
        // Request code 0 and the same target class match the PendingIntent that onDestroy cancels.
        // FLAG_CANCEL_CURRENT drops any earlier one, so only the latest start or stop flag stays
        // pending.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(StringDecoder.decode(""));

        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Check if you need to start or stop BG service
     *
     * @param flag whether tracking is currently enabled.
     */
    private void checkSchedule(Calendar currentTime, Boolean flag) {
        ScheduleEntry entryForToday = null;

        // check if current time belongs to a period between start and end
        int currentDayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
        TSLog.logWrapped(StringDecoder.decode("") + currentDayOfWeek);

        // If you have more than one record for a day, 
        // then you have to check all records to know a day belongs to a time period
        Iterator<ScheduleEntry> it = schedules.iterator();
        while (it.hasNext()) {
            ScheduleEntry schedule = it.next();
            // alignToDate runs on each entry the loop reaches, before that entry's days and end
            // time are compared.
            schedule.alignToDate(currentTime);
            if (schedule.containsDay(currentDayOfWeek)) {
                // An entry is picked only if today is one of its days and its end is still ahead,
                // so a period that has already ended today is skipped.
                if (currentTime.before(schedule.end)) {
                    entryForToday = schedule;
                    break;
                }
            }
        }

        //Found a matched time period
        if (entryForToday != null) {
            TSLog.logTagged(StringDecoder.decode("") + entryForToday.toString());
            // A time exactly equal to start fails all three tests below and falls through to the
            // error log.
            if (currentTime.after(entryForToday.start) && currentTime.before(entryForToday.end)) {
                if (!flag) {
                    // Entering scheduled period: start tracking.
                    ScheduleEvent scheduleEvent = new ScheduleEvent(true);
                    EventBus.getDefault().post(scheduleEvent);
                } else {
                    // Currently tracking within scheduled period: stop tracking at end of period.
                    setAlarm(false, entryForToday.end);
                }
            } else if (currentTime.before(entryForToday.start)) {
                if (flag) {
                    // Exiting scheduled period: stop tracking.
                    ScheduleEvent scheduleEvent = new ScheduleEvent(false);
                    EventBus.getDefault().post(scheduleEvent);
                } else {
                    // Currently outside of scheduled period: start tracking at start of period
                    setAlarm(true, entryForToday.start);
                }
            } else if (currentTime.after(entryForToday.end)) {
                if (flag) {
                    // Exiting scheduled period: stop tracking.
                    ScheduleEvent scheduleEvent = new ScheduleEvent(false);
                    EventBus.getDefault().post(scheduleEvent);
                } else {
                    // Restart with next day 00:00
                    currentTime.add(Calendar.DAY_OF_YEAR, 1);
                    currentTime.set(Calendar.HOUR_OF_DAY, 0);
                    currentTime.set(Calendar.MINUTE, 0);
                    // The re-check starts from midnight of the next day, with seconds and
                    // milliseconds unchanged.
                    checkSchedule(currentTime, flag);
                }

            } else {
                TSLog.logError(StringDecoder.decode(""));
            }
        } else {
            TSLog.logTagged(StringDecoder.decode(""));
            // With no schedules there is nothing to wait for, so no alarm is set and no event is
            // posted.
            if (schedules.isEmpty()) {
                return;
            }

            // Recheck with next day 00:00
            currentTime.add(Calendar.DAY_OF_YEAR, 1);
            currentTime.set(Calendar.HOUR_OF_DAY, 0);
            currentTime.set(Calendar.MINUTE, 0);
            // Each recursive call moves one day ahead to 00:00 until some entry's day and end time
            // match.
            checkSchedule(currentTime, flag);
        }
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        TSLog.logWrapped(StringDecoder.decode(""));
        instance = null;
        // Cancel the alarm that starts ScheduleAlarmService
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, ScheduleAlarmService.class), 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(StringDecoder.decode(""));
        alarmMgr.cancel(pendingIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            // Register and unregister both lock the bus object, so this method and onStartCommand
            // do not interleave their changes.
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }

    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent event) {
        TSLog.logWrapped(StringDecoder.decode("") + event.getEnabled());

        // The flag is saved before the re-check, so later start commands read the new state
        // through Settings.getEnabled.
        Settings.setEnabled(event.getEnabled());

        // Re-evaluate the schedule
        Calendar calendar = Calendar.getInstance(Locale.US);
        checkSchedule(calendar, event.getEnabled());

        Intent trackingServiceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (event.getEnabled()) {
            // startService is skipped when the tracking service already exists.
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(trackingServiceIntent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(trackingServiceIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.logWrapped(StringDecoder.decode(""));
        instance = this;

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }

        // Settings must be initialised and loaded before getSchedule is read.
        SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Settings.init(prefs);
        Settings.load();
        JSONArray jSchedules = Settings.getSchedule();
        schedules.clear();
        for (int i = 0; i < jSchedules.length(); i++)
        {
            // An entry that fails to parse is logged and skipped, and the remaining entries still
            // load.
            try {
                ScheduleEntry entry = new ScheduleEntry(jSchedules.getString(i));
                schedules.add(entry);
                TSLog.logTagged(entry.toString());
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(prefsName, StringDecoder.decode(""));
                e.printStackTrace();
            }
        }

        // Re-evaluate the schedule
        Calendar calendar = Calendar.getInstance(Locale.US);
        checkSchedule(calendar, Settings.getEnabled());
        // START_STICKY asks the system to recreate the service after it is killed, which re-runs
        // this method with a null intent; the intent is never read here.
        return START_STICKY;
    }
}
