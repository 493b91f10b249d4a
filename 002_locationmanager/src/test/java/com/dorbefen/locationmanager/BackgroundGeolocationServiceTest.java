package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {

    @Test
    public void theLicenceCheckRefusesAndTheServiceStopsItself() {
        try (BusRecorder bus = new BusRecorder()) {
            BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class)
                    .create().startCommand(0, 1).get();

            assertFalse(Settings.isValid());
            assertEquals(1, bus.of(Bundle.class).size());  // the failure
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
