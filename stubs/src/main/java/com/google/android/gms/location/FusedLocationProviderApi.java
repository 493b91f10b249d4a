// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// Records each location request by the PendingIntent its results go to.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    public final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        requests.put(callbackIntent, request);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }

    /** The newest last known location of the device's location providers. */
    public Location getLastLocation(GoogleApiClient client) {
        // Reads the platform LocationManager directly, whereas the library answers from the fused
        // provider's own last fix; if no enabled provider has a fix, this gives null.
        LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if ((location != null) && ((last == null) || (location.getTime() > last.getTime()))) {
                last = location;
            }
        }
        return last;
    }
}
