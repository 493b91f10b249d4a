package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String logTag = TSGeofence$TSGeofence.decrypt("");
    public GeofenceService() {
        super(TSGeofence$TSGeofence.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.i(TSGeofence$TSGeofence.decrypt(""), TSGeofence$TSGeofence.decrypt("") + geofencingEvent);
        if (geofencingEvent.hasError()) {
            Log.e(TSGeofence$TSGeofence.decrypt(""), TSGeofence$TSGeofence.decrypt("") + geofencingEvent.getErrorCode());
            return;
        }
        // Add some additional meta-data to the Location.
        Location location = geofencingEvent.getTriggeringLocation();
        Bundle extras = location.getExtras();
        if (extras == null) { extras = new Bundle(); }
        extras.putString(TSGeofence$TSGeofence.decrypt(""), TSGeofence$TSGeofence.decrypt(""));

        // Read the current sticky broadcast, if any, without registering a receiver.
        Intent stickyIntent = registerReceiver(null, new IntentFilter(TSGeofence$TSGeofence.decrypt("")));
        if (stickyIntent != null) {
            float ratio = stickyIntent.getIntExtra(TSGeofence$TSGeofence.decrypt(""), -1) / (float) stickyIntent.getIntExtra(TSGeofence$TSGeofence.decrypt(""), -1);
            extras.putFloat(TSGeofence$TSGeofence.decrypt(""), ratio);

            int status = stickyIntent.getIntExtra(TSGeofence$TSGeofence.decrypt(""), -1);
            boolean statusMatches = status == 2 ||
                    status == 5;
            extras.putBoolean(TSGeofence$TSGeofence.decrypt(""), statusMatches);
        }
        
        location.setExtras(extras);

        int transitionType = geofencingEvent.getGeofenceTransition();
        if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) || (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) || (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL)) {
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
