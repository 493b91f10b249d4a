// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// Records each geofencing request by the PendingIntent its events go to.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {
    public final Map<PendingIntent, GeofencingRequest> requests = new LinkedHashMap<>();

    /**
     * Returns nothing here, where the library returns a PendingResult, and the client is unused.
     */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        requests.put(pendingIntent, request);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        requests.remove(pendingIntent);
    }
}
