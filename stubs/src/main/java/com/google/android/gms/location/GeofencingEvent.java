// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// An event travels in an Intent under these extras: EXTRA_ERROR_CODE (int; absent: no error),
// EXTRA_TRANSITION (int), EXTRA_GEOFENCES (a Serializable ArrayList of Geofence) and
// EXTRA_LOCATION (the triggering Location, Parcelable).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GeofencingEvent.errorCode";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.transition";
    public static final String EXTRA_GEOFENCES = "com.google.android.gms.location.GeofencingEvent.geofences";
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.GeofencingEvent.location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    @SuppressWarnings("unchecked")
    public List<Geofence> getTriggeringGeofences() {
        return (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
