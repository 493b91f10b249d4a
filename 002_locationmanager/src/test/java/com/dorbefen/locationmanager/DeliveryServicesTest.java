/*
 * Feeds LocationService and ActivityRecognitionService hand-built intents and checks what each
 * posts on the EventBus. LocationService posts one LocationResult whose locations each gain a
 * distinct UUID string in their extras. ActivityRecognitionService posts the very result it was
 * given. onHandleIntent is called directly, not through a started service.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LocationService and ActivityRecognitionService, started as the Play services app starts them. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryServicesTest {

    @Test
    public void locationServiceStampsEachLocationAndPostsTheResult() {
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(new Location("fused"));
        locations.add(new Location("fused"));
        // the action LocationCollector gives: the hidden prefix and its instance id
        Intent intent = new Intent("1").putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, locations);

        try (BusRecorder bus = new BusRecorder()) {
            // onHandleIntent runs on the test thread, so the post is recorded before the
            // assertions without any waiting.
            Robolectric.buildService(LocationService.class).create().get().onHandleIntent(intent);

            List<LocationResult> results = bus.of(LocationResult.class);
            assertEquals(1, results.size());
            List<Location> posted = results.get(0).getLocations();
            assertEquals(2, posted.size());
            // battery, charging and uuid share the hidden key: the uuid is what remains
            String first = posted.get(0).getExtras().getString("");
            String second = posted.get(1).getExtras().getString("");
            // UUID.fromString throws IllegalArgumentException on malformed text, so these two
            // calls are the format check. assertNotEquals then shows that each location got its
            // own id.
            UUID.fromString(first);
            UUID.fromString(second);
            assertNotEquals(first, second);
        }
    }

    @Test
    public void activityRecognitionServicePostsTheResult() {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), 1000L);
        Intent intent = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);

        try (BusRecorder bus = new BusRecorder()) {
            Robolectric.buildService(ActivityRecognitionService.class).create().get().onHandleIntent(intent);

            List<ActivityRecognitionResult> posted = bus.of(ActivityRecognitionResult.class);
            assertEquals(1, posted.size());
            // assertSame checks that the service forwards the object extractResult gives, without
            // building a new result.
            assertSame(result, posted.get(0));
            assertEquals(DetectedActivity.WALKING, posted.get(0).getMostProbableActivity().getType());
        }
    }
}
