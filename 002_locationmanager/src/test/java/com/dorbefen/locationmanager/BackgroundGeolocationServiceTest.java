/*
 * A start with no settings makes the service post one failure Bundle and stop itself. The running
 * median of location accuracy is reached through reflection on updateMedianAccuracy and
 * medianAccuracy.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {

    @Test
    public void theLicenceCheckRefusesAndTheServiceStopsItself() {
        // The static settings are cleared so that an earlier test cannot leave a valid
        // configuration behind.
        Settings.values.clear();
        // The recorder is registered before the service is built, so events posted during create
        // and startCommand are caught.
        try (BusRecorder bus = new BusRecorder()) {
            BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class)
                    .create().startCommand(0, 1).get();

            assertFalse(Settings.isValid());
            assertEquals(1, bus.of(Bundle.class).size());  // the failure
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void medianAccuracyOfTheLastElevenLocations() throws Exception {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        Method update = BackgroundGeolocationService.class.getDeclaredMethod("updateMedianAccuracy", float.class);
        Field median = BackgroundGeolocationService.class.getDeclaredField("medianAccuracy");
        update.setAccessible(true);
        median.setAccessible(true);

        for (float accuracy : new float[] {30, 10, 20}) {
            update.invoke(service, accuracy);
        }
        // The history is 30, 10, 20, which sorts to 10, 20, 30; the middle value is 20.
        assertEquals(20f, median.get(service));
        // Adding 40 gives 10, 20, 30, 40, so the median is (20 + 30) / 2 = 25.
        update.invoke(service, 40f);
        assertEquals(25f, median.get(service));   // even count: the mean of the middle two
        // Twelve values in all: keeping eleven drops 30, leaving a sorted
        // 1,1,1,1,10,20,40,50,50,50,50 whose sixth value is 20. Had 30 been kept, the median would
        // be 25.
        for (float accuracy : new float[] {1, 1, 1, 1, 50, 50, 50, 50}) {
            update.invoke(service, accuracy);
        }
        assertEquals(20f, median.get(service));   // the first, 30, has left the history of eleven
    }
}
