/*
 * Keeps a process-wide registry of circular geofences keyed by identifier, stores it as a JSON
 * array in shared preferences, and registers it with the Google Play services geofencing API. init
 * must run first: it stores the service and API client, restores saved entries and starts
 * monitoring. Each add or remove then updates the map, rewrites the saved copy and registers the
 * whole set again. startMonitoring first removes the earlier registration through the shared
 * PendingIntent. Each instance holds one fence's settings, turns them into a transition bitmask
 * and a cached Geofence, and serializes itself for storage.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    /**
     * Also used as the shared preferences file name in init.
     */
    static private String TAG = StringDecoder.decode("");

    static private BackgroundGeolocationService service;
    static private GoogleApiClient apiClient;
    static private SharedPreferences preferences;

    // Persisted map of TSGeofence instances
    static private Map geofences = new HashMap();
    // PendingIntent delivering geofence events to GeofenceService.
    static public PendingIntent pendingIntent;

    static private String errorRequestId = StringDecoder.decode("");
    static private String errorLatitude = StringDecoder.decode("");
    static private String errorLongitude = StringDecoder.decode("");
    static private String errorRadius = StringDecoder.decode("");
    static private String errorTransition = StringDecoder.decode("");
    // Validation errors collected by the last add(JSONArray)
    static private ArrayList errors = new ArrayList();

    public String requestId;
    /**
     * Cached by build(); later changes to the public fields do not reach it.
     */
    private Geofence geofence;

    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    /**
     * Bitmask of Geofence transition flags, worked out in the constructor.
     */
    public int transitionTypes;
    public int unusedFlags;

    static private String pendingTag;

    /**
     * Order matters: preferences must be set before loadFromPreferences reads them, and apiClient
     * before startMonitoring checks the connection.
     */
    static public void init(BackgroundGeolocationService _service, GoogleApiClient _apiClient) {
        apiClient = _apiClient;
        service = _service;
        preferences = service.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        loadFromPreferences();
        startMonitoring();
    }

    /**
     * Adds or replaces the entry for identifier without saving or registering; callers do that
     * once all entries are in.
     */
    static public TSGeofence create(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loitering) {
        TSGeofence tsgeofence = new TSGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loitering);
        geofences.put(identifier, tsgeofence);
        TSLog.logInfo(StringDecoder.decode("") + identifier);
        return tsgeofence;
    }

    /**
     * Add a single Geofence
     */
    static public TSGeofence add(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loitering) {
        // Saves and registers right away, so each single add triggers a full registration of the
        // set.
        TSGeofence tsgeofence = create(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loitering);

        saveToPreferences();
        startMonitoring();

        return tsgeofence;
    }

    static public boolean add(JSONArray data) {
        // Cleared here, so getErrors reports only this call. Since errors is checked after each
        // entry, only the first bad entry's messages are gathered.
        errors.clear();
        // Restored when an entry fails, so that a batch is added whole or not at all
        Map previous = new HashMap(geofences);

        try {
            for (int i=0; i<data.length(); i++) {
                JSONObject cfg = data.getJSONObject(i);

                boolean notifyOnEntry = false;
                boolean notifyOnExit = false;
                boolean notifyOnDwell = false;
                int loitering = 0;

                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnEntry = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnExit = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnDwell = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    loitering = cfg.getInt(StringDecoder.decode(""));
                }

                // Each missing required key adds its own message, so one entry can report several
                // at once.
                if (!cfg.has(StringDecoder.decode(""))) {
                    errors.add(errorRequestId);
                }
                if (!cfg.has(StringDecoder.decode(""))) {
                    errors.add(errorLatitude);
                }
                if (!cfg.has(StringDecoder.decode(""))) {
                    errors.add(errorLongitude);
                }
                if (!cfg.has(StringDecoder.decode(""))) {
                    errors.add(errorRadius);
                }
                // At least one transition must be chosen; a loitering value alone is not enough.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    errors.add(errorTransition);
                }
                if (!errors.isEmpty()) {
                    geofences = previous;
                    return false;
                }
                create(
                    cfg.getString(StringDecoder.decode("")),
                    (float)cfg.getDouble(StringDecoder.decode("")),
                    cfg.getDouble(StringDecoder.decode("")),
                    cfg.getDouble(StringDecoder.decode("")),
                    notifyOnEntry,
                    notifyOnExit,
                    notifyOnDwell,
                    loitering
                );
            }
        } catch (JSONException e) {
            geofences = previous;
            TSLog.logError(StringDecoder.decode(""));
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            // Handled like a JSON failure: the map is restored and nothing is saved or registered.
            geofences = previous;
            TSLog.logError(StringDecoder.decode(""));
            e.printStackTrace();
            return false;
        }

        // Saved and registered only once, after the whole batch has passed.
        saveToPreferences();
        startMonitoring();

        return true;
    }

    /**
     * Remove a TSGeofence by identifier
     */
    static public boolean remove(String identifier) {
        // Unknown identifiers change nothing and return false.
        if (geofences.containsKey(identifier)) {
            TSLog.logInfo(StringDecoder.decode("") + identifier);
            geofences.remove(identifier);
            saveToPreferences();
            // When disconnected, the map and saved copy still change, and the next startMonitoring
            // registers the smaller set.
            if (apiClient.isConnected()) {
                startMonitoring();
            }
            return true;
        }
        return false;
    }

    static public void destroyAll() {
        // Nothing to do if init() was never called
        if (preferences == null) {
            return;
        }
        // Unregisters first so no more events arrive, then saves the empty map, leaving an empty
        // array in storage.
        stopMonitoring();
        geofences = new HashMap();
        saveToPreferences();
        TSLog.logInfo(StringDecoder.decode(""));
    }
    /**
     * Persist geofences to preferences
     */
    static private void saveToPreferences() {
        // Prevent a crash if called before init()
        if (preferences == null) {
            return;
        }
        // Writes the whole map as one JSON array string under a single key, replacing the earlier
        // copy; apply writes asynchronously.
        JSONArray json = new JSONArray();
        Iterator<Map.Entry<String, TSGeofence>> it = geofences.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, TSGeofence> entry = it.next();
            TSGeofence tsgeofence = entry.getValue();
            json.put(tsgeofence.asJson());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringDecoder.decode(""), json.toString());
        editor.apply();
        TSLog.logInfo(StringDecoder.decode(""));
    }

    static private void loadFromPreferences() {
        try {
            // getString returns its default when nothing was saved.
            JSONArray data = new JSONArray(preferences.getString(StringDecoder.decode(""), StringDecoder.decode("")));
            TSLog.logInfo(StringDecoder.decode("") + data.length() + StringDecoder.decode(""));
            for (int i=0; i<data.length(); i++) {
                JSONObject cfg = data.getJSONObject(i);

                boolean notifyOnEntry = false;
                boolean notifyOnExit = false;
                boolean notifyOnDwell = false;
                int loitering = 0;

                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnEntry = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnExit = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    notifyOnDwell = cfg.getBoolean(StringDecoder.decode(""));
                }
                if (cfg.has(StringDecoder.decode(""))) {
                    loitering = cfg.getInt(StringDecoder.decode(""));
                }
                // If no transition type is set, fall back to "entry"
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;
                }
                try {
                    // A missing id or coordinate throws JSONException from getString or getDouble.
                    // The inner catch does not handle it, so the outer catch ends the load and
                    // later entries are skipped.
                    TSGeofence tsgeofence = create(
                        cfg.getString(StringDecoder.decode("")),
                        (float) cfg.getDouble(StringDecoder.decode("")),
                        cfg.getDouble(StringDecoder.decode("")),
                        cfg.getDouble(StringDecoder.decode("")),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loitering);

                    geofences.put(tsgeofence.requestId, tsgeofence);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, StringDecoder.decode(""));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, StringDecoder.decode(""));
            e.printStackTrace();
        }
    }
    /**
     * compose the list of error messages into a string
     */
    static public String getErrors() {
        // Each message is followed by the same decoded separator, and no errors gives an empty
        // string.
        String result = "";
        Iterator<String> it = errors.iterator();
        while (it.hasNext()) {
            String errorMsg = it.next();
            result += errorMsg + StringDecoder.decode("");
        }
        return result;
    }
    /**
     * Attempts to stop the GeofencingApi
     *
     */
    static public void stopMonitoring() {
        // Nothing has been registered before the first startMonitoring that reached the API, so
        // there is nothing to remove.
        if (pendingIntent == null) {
            return;
        }
        // If disconnected, the old registration is left in place.
        if (apiClient.isConnected()) {
            TSLog.logInfo(StringDecoder.decode(""));
            LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
        }
    }
    /**
     * Start monitoring geofences
     */
    static public void startMonitoring() {
        if (!apiClient.isConnected()) {
            return;
        }
        // Removes the previous set first, so the new request replaces it rather than adding to it.
        // An empty map therefore just clears monitoring.
        stopMonitoring();

        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder geoBuilder = new GeofencingRequest.Builder();
        // Fences the device is already inside report an entry as soon as they are added.
        geoBuilder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        Iterator<TSGeofence> it = geofences.values().iterator();
        while (it.hasNext()) {
            TSGeofence tsgeofence = it.next();
            geoBuilder.addGeofence(tsgeofence.build());
        }
        GeofencingRequest request = geoBuilder.build();
        Intent intent = new Intent(service, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent each time,
        // which stopMonitoring later uses to remove this registration.
        pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent);

        TSLog.logInfo(StringDecoder.decode("") + geofences.size() + StringDecoder.decode(""));
    }

    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.requestId      = identifier;
        this.radius         = radius;
        this.latitude       = latitude;
        this.longitude      = longitude;
        this.notifyOnEntry  = notifyOnEntry;
        this.notifyOnExit   = notifyOnExit;
        this.notifyOnDwell  = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.transitionTypes = 0;

        // Example: entry and dwell give ENTER | DWELL = 1 | 4 = 5. All false leaves 0, which
        // add(JSONArray) rejects and loadFromPreferences avoids by defaulting to entry.
        if (this.notifyOnEntry) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
     }

    public Geofence build() {
        if (geofence != null) {
            return geofence;
        }
        // The fence never expires. The radius is in meters and the loitering delay in
        // milliseconds, as Geofence.Builder expects.
        geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();
        return geofence;
    }

    public PendingIntent getGeofencePendingIntent(BackgroundGeolocationService service) {
        // Ignores its argument; null until startMonitoring has registered a set.
        return TSGeofence.pendingIntent;
    }

    public JSONObject asJson() {
        // Builds the stored form of one fence. On a JSONException the object is returned with the
        // keys put so far.
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode(""), this.requestId);
            json.put(StringDecoder.decode(""), this.radius);
            json.put(StringDecoder.decode(""), this.latitude);
            json.put(StringDecoder.decode(""), this.longitude);
            json.put(StringDecoder.decode(""), this.notifyOnEntry);
            json.put(StringDecoder.decode(""), this.notifyOnExit);
            json.put(StringDecoder.decode(""), this.notifyOnDwell);
            json.put(StringDecoder.decode(""), this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
