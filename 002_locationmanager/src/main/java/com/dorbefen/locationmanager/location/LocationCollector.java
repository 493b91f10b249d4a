/*
 * Collects one or more fixes from the fused location provider for a single request and picks the
 * most accurate one. A factory builds a collector from a Service and a GoogleApiClient and then
 * calls start. start reads its limits from the optional JSON config or from Settings, registers a
 * PendingIntent aimed at LocationService, and schedules a TimeoutTask on the main looper. Each
 * delivered fix goes through addLocation, which cancels the timeout and re-arms it while
 * hasEnoughLocations is false. stop cancels the timeout, unregisters the PendingIntent and, if
 * asked, posts the collector on the EventBus.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCollector {
    /**
     * Number of fixes requested from the provider when the config does not set one; start passes
     * numUpdates to setNumUpdates.
     */
    private static final Integer DEFAULT_NUM_UPDATES                = 3;
    public  static final Float DEFAULT_DISPLACEMENT                 = 10f;

    public static final int MODE_SINGLE     = 1;
    public static final int MODE_CONFIGURED = 2;

    /**
     * Shared by all instances and pre-incremented by assignInstanceId, so ids start at 1 and rise
     * with each collector created.
     */
    private static int instanceCounter = 0;
    public  int instanceId = 0;
    /**
     * Target count of fixes. addLocation drops it to 0 once a fix is accurate enough, and from
     * then on hasEnoughLocations is true.
     */
    public  int numUpdates = DEFAULT_NUM_UPDATES;
    public  int mode = 0;
    /**
     * When true, stop posts this collector to the default EventBus.
     */
    public  Boolean publishToBus = false;
    public  JSONObject config;

    /**
     * Accuracy limit in metres from the config. When it is null, addLocation compares against
     * Settings.getStationaryRadius instead.
     */
    private Integer accuracyThreshold;
    /**
     * Timeout in seconds; every use multiplies it by 1000 to get milliseconds.
     */
    private int locationTimeout;
    private PendingIntent pendingIntent;
    private Service service;
    private ArrayList locations = new ArrayList();
    private GoogleApiClient apiClient;
    private Handler handler;
    private Runnable timeoutTask;

    /**
     * Constructor when being supplied a single, fixed location.
     */
    public LocationCollector(Location location) {
        // This path leaves service, apiClient and handler null, so start, which posts to handler,
        // cannot run on such a collector. numUpdates 0 makes hasEnoughLocations true at once.
        assignInstanceId();
        this.numUpdates = 0;
        this.mode = MODE_CONFIGURED;
        // The location is only tagged with the instance id in its extras and is never stored in
        // locations. A null extras bundle leaves it untagged.
        Bundle extras = location.getExtras();

        if (extras != null) {
            extras.putInt(StringDecoder.decode(""), instanceId);
        }
    }

    /**
     * Constructor when being given a Service to create a PendingIntent from to start a LocationService
     */
    public LocationCollector(Service service, GoogleApiClient apiClient) {
        assignInstanceId();
        // Timeout callbacks run on the main thread, whichever thread built the collector.
        handler = new Handler(Looper.getMainLooper());
        this.apiClient  = apiClient;
        this.service    = service;
        this.numUpdates = DEFAULT_NUM_UPDATES;
    }

    // Factories for different modes

    /**
     * Starts a request in single mode, using the accuracy threshold from Settings
     */
    public static LocationCollector newSingleRequest(Service service, GoogleApiClient apiClient) {
        LocationCollector collector = new LocationCollector(service, apiClient);
        // Passing a null config leaves every limit to Settings and the defaults.
        collector.start(MODE_SINGLE, null);
        return collector;
    }
    /**
     * Starts a request in configured mode, reading its options from the given config
     */
    public static LocationCollector newConfiguredRequest(Service service, GoogleApiClient apiClient, JSONObject config) {
        LocationCollector collector = new LocationCollector(service, apiClient);
        collector.start(MODE_CONFIGURED, config);
        return collector;
    }


    private void assignInstanceId() {
        instanceId = ++instanceCounter;
    }

    /**
     * Creates the task that runs when no location arrives within the timeout.
     * @return TimeoutTask
     */
    private Runnable createTimeoutTask() {
        return new TimeoutTask(this);
    }

    /**
     * @return {Location}
     */
    public Location getBestLocation() {
        // A linear scan keeps the fix with the smallest accuracy radius. The comparison is strict,
        // so ties keep the earlier fix: accuracies 20, 8, 8 yield the second fix. An empty list
        // returns null.
        Location bestLocation = null;

        Location l;
        for (int i=0;i<locations.size();i++) {
            l = (Location) locations.get(i);
            if (bestLocation == null) {
                bestLocation = l;
            }
            bestLocation = (l.getAccuracy() < bestLocation.getAccuracy()) ? l : bestLocation;
        }

        if (bestLocation != null) {
            // Extras are created if missing, so the removal and the flag copy below always have a
            // bundle to work on.
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }
            extras.remove(StringDecoder.decode(""));
            // If configuration has been supplied, copy a flag from it into the extras.
            if (config != null) {
                try {
                    // A JSONException here only prints the trace; the location is still returned.
                    if (config.has(StringDecoder.decode(""))) {
                        extras.putBoolean(StringDecoder.decode(""), config.getBoolean(StringDecoder.decode("")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return bestLocation;
    }

    /**
     * @param mode {Integer}
     * @param config {JSONObject}
     */
    public void start(int mode, @Nullable JSONObject config) {
        this.config = config;
        this.mode = mode;
        // The Settings timeout is the fallback. Each config key then overrides the update count,
        // the timeout or the accuracy threshold, but only when that key is present.
        this.locationTimeout = Settings.getLocationTimeout();
        if (config != null) {
            try {
                if (config.has(StringDecoder.decode(""))) {
                    this.numUpdates = config.getInt(StringDecoder.decode(""));
                }
                if (config.has(StringDecoder.decode(""))) {
                    locationTimeout = config.getInt(StringDecoder.decode(""));
                }
                if (config.has(StringDecoder.decode(""))) {
                    accuracyThreshold = config.getInt(StringDecoder.decode(""));
                }
            } catch (JSONException e) {
                // A malformed value stops the reading of later keys but keeps the values already
                // read.
                e.printStackTrace();
            }
        }

        // Interval, fastest interval and displacement set to 0 ask for fixes as fast as they come.
        // The expiration reuses the timeout in milliseconds, so 30 s gives 30000.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(numUpdates)
                .setExpirationDuration(locationTimeout*1000)
                .setInterval(0L)
                .setFastestInterval(0L)
                .setSmallestDisplacement(0.0f);

        Intent intent = new Intent(service, LocationService.class);
        // Both the action and the request code carry instanceId, so each collector gets its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one that has the same id.
        intent.setAction(StringDecoder.decode("") + Integer.toString(instanceId));
        pendingIntent = PendingIntent.getService(service, instanceId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
        timeoutTask = createTimeoutTask();
        handler.postDelayed(timeoutTask, locationTimeout * 1000);
    }

    /**
     * The timeout is cancelled first so that it cannot fire while the fix is being handled. It is
     * posted again below only if more fixes are still wanted.
     */
    public void addLocation(Location location) {
        // Cancel the timeout task since we delivered a Location.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        this.locations.add(location);

        // A fix within the limit ends collection early. With a threshold of 15, a 12 m fix sets
        // numUpdates to 0, while a 20 m fix does not.
        if (accuracyThreshold != null) {
            if (location.getAccuracy() <= accuracyThreshold) {
                this.numUpdates = 0;
            }
        } else {
            if (location.getAccuracy() <= Settings.getStationaryRadius()) {
                this.numUpdates = 0;
            }
        }

        Bundle extras = location.getExtras();
        if (extras == null) {
            // setExtras keeps a copy: write into the location's own bundle
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }
        if (config != null) {
            // The full config text is stored in the fix's extras under one key.
            extras.putString(StringDecoder.decode(""), config.toString());
        }

        // While more fixes are wanted, the fix is flagged in its extras, and the timeout window
        // restarts in full from this fix.
        if (!hasEnoughLocations()) {
            extras.putBoolean(StringDecoder.decode(""), true);
            // Restart the timeout task.
            handler.postDelayed(timeoutTask, locationTimeout*1000);
        }
    }

    /**
     * The bus post comes before the cleanup, so subscribers receive the collector with every fix
     * gathered so far.
     */
    public void stop() {
        if (publishToBus) {
            EventBus.getDefault().post(this);
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (pendingIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
    }

    public boolean hasEnoughLocations() {
        // The check uses >=, so a numUpdates of 0 is met even by an empty list. For example, 2
        // fixes received against 3 wanted gives false.
        return (this.locations.size() >= numUpdates);
    }

}
