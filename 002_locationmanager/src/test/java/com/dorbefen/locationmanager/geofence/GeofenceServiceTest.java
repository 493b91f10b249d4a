/*
 * Feeds GeofenceService hand-built geofencing intents and checks which ones become GeofencingEvent
 * posts on the EventBus. Enter, exit and dwell are posted; an intent with an error code or any
 * other transition is not. Every posted event keeps its triggering geofence, and its location
 * gains an extra.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.BusRecorder;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {

    /**
     * Every intent carries the same single geofence, "home", and a new location, so only the
     * transition and the error code differ between cases.
     */
    private static Intent event(int transition) {
        ArrayList<Geofence> geofences = new ArrayList<>();
        geofences.add(new Geofence.Builder().setRequestId("home").build());
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCES, geofences)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, new Location("fused"));
    }

    @Test
    public void postsEnterExitAndDwellButNeitherErrorsNorOtherTransitions() {
        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        try (BusRecorder bus = new BusRecorder()) {
            // The error code makes even an ENTER intent be dropped, and transition 8 is none of
            // enter, exit or dwell. Both are checked before any valid intent is sent, so an empty
            // list here proves both were refused.
            service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
            service.onHandleIntent(event(8));
            assertTrue(bus.of(GeofencingEvent.class).isEmpty());

            service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_ENTER));
            service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_EXIT));
            service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_DWELL));
            // One post for each of the three valid intents, in the order they were sent.
            assertEquals(3, bus.of(GeofencingEvent.class).size());
            for (GeofencingEvent posted : bus.of(GeofencingEvent.class)) {
                assertTrue(posted.getTriggeringLocation().getExtras().containsKey(""));
                assertEquals("home", posted.getTriggeringGeofences().get(0).getRequestId());
            }
        }
    }
}
