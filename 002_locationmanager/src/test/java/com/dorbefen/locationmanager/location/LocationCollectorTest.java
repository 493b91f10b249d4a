/*
 * Tests LocationCollector against the Play services client in Robolectric, reading registered
 * requests from LocationServices.FusedLocationApi.requests. It covers the default single request
 * and a configured one, how added locations decide that enough were collected, the 60 s timeout
 * that publishes and stops the collector, and the flag a location without extras receives.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.BusRecorder;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCollectorTest {
    private final Map<PendingIntent, LocationRequest> requests = LocationServices.FusedLocationApi.requests;
    private BackgroundGeolocationService service;
    private GoogleApiClient client;

    @Before
    public void setUp() {
        // The static settings and the shared requests map are reset so each test starts with
        // defaults and nothing registered. A new client is then connected for the factory methods.
        Settings.values.clear();
        requests.clear();
        service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        client = new GoogleApiClient.Builder(service).build();
        client.connect();
    }

    private static Location location(float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        // A new Location has null extras, so without this Bundle every location would take the
        // path the last test covers.
        location.setExtras(new Bundle());   // as LocationService delivers it
        return location;
    }

    @Test
    public void requestsUpdatesAndKeepsTheMostAccurateLocation() throws Exception {
        LocationCollector single = LocationCollector.newSingleRequest(service, client);
        LocationRequest request = requests.values().iterator().next();
        // A single request allows at most 3 updates and expires after 60000 ms. That is the same
        // 60 s after which the timeout test sees the collector published.
        assertEquals(3, request.getNumUpdates());
        assertEquals(60000, request.getExpirationDuration());
        PendingIntent target = requests.keySet().iterator().next();
        assertEquals(LocationService.class.getName(), shadowOf(target).getSavedIntent().getComponent().getClassName());

        // An 80 m accuracy is too coarse, so one such fix is not enough. The later 20 m fix is
        // also the smaller of the two, which is why it becomes the best location.
        Location rough = location(80);
        single.addLocation(rough);
        assertFalse(single.hasEnoughLocations());
        Location fine = location(20);           // within the stationary radius (25): enough at once
        single.addLocation(fine);
        assertTrue(single.hasEnoughLocations());
        assertSame(fine, single.getBestLocation());

        // every option of the config is under the hidden key "": 2 updates, 2 s, 2 m
        requests.clear();
        LocationCollector configured = LocationCollector.newConfiguredRequest(service, client, new JSONObject("{\"\": 2}"));
        request = requests.values().iterator().next();
        assertEquals(2, request.getNumUpdates());
        assertEquals(2000, request.getExpirationDuration());
        configured.addLocation(location(20));   // not within the threshold of 2 m
        assertFalse(configured.hasEnoughLocations());
    }

    @Test
    public void withoutALocationBeforeTheTimeoutTheCollectorIsPublishedAndStopped() {
        try (BusRecorder bus = new BusRecorder()) {
            LocationCollector collector = LocationCollector.newSingleRequest(service, client);
            assertEquals(1, requests.size());

            // After 59 s of simulated time nothing has been posted. The next second reaches 60 s:
            // the timeout runs, the collector is posted, and its request leaves the map.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            assertTrue(bus.of(LocationCollector.class).isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(1, bus.of(LocationCollector.class).size());
            assertSame(collector, bus.of(LocationCollector.class).get(0));
            assertTrue(requests.isEmpty());
        }
    }

    @Test
    public void aLocationWithoutExtrasGetsTheCollectorsFlag() {
        LocationCollector collector = LocationCollector.newSingleRequest(service, client);
        Location bare = new Location("fused");
        bare.setAccuracy(80);
        // The location had no Bundle before, so addLocation must create one for the flag to be
        // readable afterwards.
        collector.addLocation(bare);
        assertTrue(bare.getExtras().getBoolean(""));   // not enough yet: flagged under the hidden key ""
    }
}
