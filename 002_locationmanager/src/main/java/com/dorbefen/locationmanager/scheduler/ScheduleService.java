/*
 * Android service that turns weekly time windows, stored as strings in settings, into decisions to
 * turn tracking on or off. onStartCommand loads the settings and parses each string into a
 * ScheduleEntry, then checkSchedule compares a date with them and either posts a ScheduleEvent on
 * the default EventBus or sets a wake-up alarm aimed at ScheduleAlarmService. The same service
 * subscribes to ScheduleEvent: its handler saves the enabled flag, reruns checkSchedule with it,
 * and starts or stops BackgroundGeolocationService. onDestroy cancels the pending alarm and
 * unregisters from the bus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

    private List schedules = new ArrayList();

    public static boolean isInstanceCreated() {
        return instance != null;
    }
    @Override
    public void onDestroy() {
        TSLog.logWrapped(StringDecoder.decode(""));
        instance = null;

        // Must match the service PendingIntent used by setAlarm, or the pending alarm is not cancelled
        PendingIntent pIntent = PendingIntent.getService(this, 0,
                new Intent(this, ScheduleAlarmService.class), 0 );

        AlarmManager alarm = (AlarmManager)getSystemService(StringDecoder.decode(""));

        alarm.cancel(pIntent);

        EventBus eventBus = EventBus.getDefault();

        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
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

        // Settings must be initialised and loaded before the schedule and enabled flag are read
        // below.
        Settings.init(getSharedPreferences(prefsName, Context.MODE_PRIVATE));
        Settings.load();

        JSONArray schedule = Settings.getSchedule();

        // Clearing first keeps repeated start commands from duplicating entries; an entry that
        // fails to parse is logged and skipped while the rest still load.
        schedules.clear();
        for (int i=0; i < schedule.length(); i++) {
            try {
                ScheduleEntry entry = new ScheduleEntry(schedule.getString(i));
                schedules.add(entry);
                TSLog.logTagged(entry.toString());
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(prefsName, StringDecoder.decode(""));
                e.printStackTrace();
            }
        }

        checkSchedule(Calendar.getInstance(Locale.US), Settings.getEnabled());

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // setup again.
        return START_STICKY;
    }

    // Finds the schedule entry for the given date and either posts a state change or sets the next alarm.
    private void checkSchedule(Calendar date, Boolean isFromEnabledState) {
        Integer day = date.get(Calendar.DAY_OF_WEEK);
        TSLog.logWrapped(StringDecoder.decode("") + day);

        ScheduleEntry entry = null;

        // Each candidate is aligned to the checked date before testing, and alignToDate changes
        // its start and end in place; the first with a matching weekday whose end is still ahead
        // wins.
        for (int i = 0, len = this.schedules.size(); i < len; i++) {
            ScheduleEntry candidate = (ScheduleEntry)this.schedules.get(i);

            candidate.alignToDate(date);
            if (candidate.containsDay(day) && date.before(candidate.end)) {
                entry = candidate;
                break;
            }
        }

        if (entry != null) {
            TSLog.logTagged(StringDecoder.decode("") + entry.toString());

            // Example: Monday 09:00 with an entry for days 2 to 6, 08:00 to 17:00, lands here; if
            // not enabled, the posted event reaches onEventBackgroundThread, which stores enabled
            // and calls this method again with true, so that pass sets the 17:00 disable alarm.
            if (date.after(entry.start) && date.before(entry.end)) {
                // State inside schedule window
                if (!isFromEnabledState) {
                    // Enable now
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    // Already enabled: set an alarm to disable at the end of the window
                    setAlarm(false, entry.end);
                }
            } else if (date.before(entry.start)) {
                // State before schedule window
                if (isFromEnabledState) {
                    // disable until the window starts
                    ScheduleEvent event = new ScheduleEvent(false);
                    // The handler of this event reruns the check with enabled false, which takes
                    // the alarm branch and schedules the window's start.
                    EventBus.getDefault().post(event);
                } else {
                    // need alarm to turn on
                    setAlarm(true, entry.start);
                }
            } else if (date.after(entry.end)) {
                // State after schedule window
                if (isFromEnabledState) {
                    // disable outside the window
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // check the next day's schedule to find when to turn on
                    date.add(Calendar.DAY_OF_YEAR, 1);
                    // Moves to midnight of the next day and searches again; seconds and
                    // milliseconds keep their current values.
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    checkSchedule(date, isFromEnabledState);
                }
            } else {
                TSLog.logError(StringDecoder.decode(""));
            }
        } else {
            TSLog.logTagged(StringDecoder.decode(""));
            // With no entries, the next-day recursion below would never find a match, so it stops
            // here.
            if (this.schedules.isEmpty()) {
                return;
            }
            date.add(Calendar.DAY_OF_YEAR, 1);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            checkSchedule(date, isFromEnabledState);
        }
    }

    // EventBus method receives actual enable Event.
    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent event) {
        TSLog.logWrapped(StringDecoder.decode("") + event.getEnabled());

        // Persisting first means the recheck below and any later start command see the new state.
        Settings.setEnabled(event.getEnabled());
        // The recheck with the new flag schedules the next transition, such as the disable alarm
        // at a window's end after enabling.
        checkSchedule(Calendar.getInstance(Locale.US), event.getEnabled());

        Intent service = new Intent(this, BackgroundGeolocationService.class);

        if (event.getEnabled()) {
            // Enable the plugin.
            // Only launch the plugin if it's not already running.
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(service);
            }
        } else {
            Settings.setIsMoving(false);
            // Disable the plugin.
            stopService(service);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void setAlarm(Boolean enable, Calendar date) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));

        TSLog.logMessage(StringDecoder.decode("") + enable + StringDecoder.decode("") + sdf.format(date.getTime()) + StringDecoder.decode("") + date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        intent.putExtra(StringDecoder.decode(""), enable);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so one
        // scheduled transition is pending at a time; the extra carries whether the alarm should
        // enable or disable.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarm = (AlarmManager)getSystemService(StringDecoder.decode(""));
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time arrives.
        alarm.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pIntent);
    }
}
