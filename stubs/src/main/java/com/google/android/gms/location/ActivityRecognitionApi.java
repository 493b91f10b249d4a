// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// Records each activity-updates request: its interval by the PendingIntent its results go to.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {
    public final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

    /**
     * Returns nothing here, where the library returns a PendingResult, and the client is unused.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.put(callbackIntent, detectionIntervalMillis);
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
