/*
 * Turns each alarm intent into a ScheduleEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.location.StringDecoder;

import de.greenrobot.event.EventBus;

/**
 * Started by the alarm ScheduleService.setAlarm sets: posts a ScheduleEvent with the
 * alarm's flag (true: start tracking, false: stop it).
 */
public class ScheduleAlarmService extends IntentService {
    public ScheduleAlarmService() {
        super(StringDecoder.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so an alarm without the flag is posted as a request to
        // stop tracking.
        EventBus.getDefault().post(new ScheduleEvent(intent.getBooleanExtra(StringDecoder.decode(""), false)));
    }
}
