/*
 * Handles geofence intents in an IntentService: it rebuilds the GeofencingEvent, logs it, and
 * stops if the event carries an error code. Otherwise it adds extras to the triggering Location,
 * including a battery ratio and a charging flag read from the sticky battery broadcast. It posts
 * the event on the default EventBus only for enter, exit or dwell transitions.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.location.StringDecoder;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String logTag = StringDecoder.decode("");
    /**
     * IntentService needs a worker thread name, which is passed to super here; onHandleIntent runs
     * on that worker thread, one intent at a time.
     */
    public GeofenceService() {
        super(StringDecoder.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + geofencingEvent);
        if (geofencingEvent.hasError()) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode("") + geofencingEvent.getErrorCode());
            return;
        }
        // Add some additional meta-data to the Location.
        Location location = geofencingEvent.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // A Location may have no extras, so a fresh Bundle is created; setExtras below attaches it
        // in either case.
        if (extras == null) { extras = new Bundle(); }
        extras.putString(StringDecoder.decode(""), StringDecoder.decode(""));

        // Read the current battery status, a sticky broadcast, without registering a receiver.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(StringDecoder.decode("")));
        if (batteryStatus != null) {
            // Ratio of two integer extras, each defaulting to -1: 45 and 100 give 0.45, while if
            // both are absent, -1 / -1 gives 1.0.
            float batteryLevel = batteryStatus.getIntExtra(StringDecoder.decode(""), -1) / (float) batteryStatus.getIntExtra(StringDecoder.decode(""), -1);
            extras.putFloat(StringDecoder.decode(""), batteryLevel);

            int status = batteryStatus.getIntExtra(StringDecoder.decode(""), -1);
            // BATTERY_STATUS_FULL is treated the same as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(StringDecoder.decode(""), isCharging);
        }
        
        location.setExtras(extras);

        int transitionType = geofencingEvent.getGeofenceTransition();
        // Any other transition value is dropped without posting.
        if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) || (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) || (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL)) {
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
