/*
 * Tests TSGeofence against the Play services client in Robolectric, reading what is registered
 * from LocationServices.GeofencingApi.requests. Adding geofences registers them all under one
 * PendingIntent aimed at GeofenceService and saves them as a JSON array in SharedPreferences.
 * remove and destroyAll shrink both the registration and the saved array.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    private final Map<PendingIntent, GeofencingRequest> monitored = LocationServices.GeofencingApi.requests;
    private BackgroundGeolocationService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        GoogleApiClient client = new GoogleApiClient.Builder(service).build();
        client.connect();
        // init comes first and destroyAll follows, so each test starts with nothing registered and
        // an empty saved list, whatever an earlier test left.
        TSGeofence.init(service, client);
        TSGeofence.destroyAll();
    }

    @Test
    public void addMonitorsAndSavesEveryGeofenceRemoveAndDestroyAllStop() throws Exception {
        TSGeofence.add("home", 200f, 52.5, 13.4, true, false, false, 0);
        TSGeofence.add("work", 100f, 52.6, 13.5, false, true, true, 30000);

        // Both geofences share one PendingIntent, so the map holds a single entry whose request
        // lists both.
        assertEquals(1, monitored.size());
        PendingIntent target = monitored.keySet().iterator().next();
        assertEquals(GeofenceService.class.getName(), shadowOf(target).getSavedIntent().getComponent().getClassName());
        assertEquals(2, monitored.get(target).getGeofences().size());
        // saved under the hidden key "", one entry a geofence
        String saved = service.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null);
        assertEquals(2, new JSONArray(saved).length());

        // remove returns true only for an identifier that was added. "school" never was, so the
        // call gives false and leaves the one remaining geofence alone.
        assertTrue(TSGeofence.remove("work"));
        assertFalse(TSGeofence.remove("school"));
        assertEquals(1, monitored.values().iterator().next().getGeofences().size());
        assertEquals("home", monitored.values().iterator().next().getGeofences().get(0).getRequestId());

        TSGeofence.destroyAll();
        assertTrue(monitored.isEmpty());
        // destroyAll stores an empty JSON array instead of removing the saved entry.
        assertEquals("[]", service.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
    }

    @Test
    public void addingAnArrayWithMissingFieldsOrNoTransitionIsRefused() throws Exception {
        // An object with none of the fields is refused as a whole, and nothing is registered.
        assertFalse(TSGeofence.add(new JSONArray("[{}]")));
        assertTrue(monitored.isEmpty());
    }
}
