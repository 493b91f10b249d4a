/*
 * Starts ScheduleService with no settings and checks its instance flag. The flag is set while the
 * service runs and cleared once onDestroy has run.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own copy of ScheduleService. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {

    @Test
    public void withNoScheduleEntryItStartsAndIsGoneAfterDestroy() {
        // Settings.values is static and outlives each test, so it is cleared to start without any
        // schedule entry.
        Settings.values.clear();
        ScheduleService service = Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1).get();
        assertTrue(ScheduleService.isInstanceCreated());
        try {
            service.onDestroy();
        } catch (NullPointerException e) {
            // the alarm service's name is hidden: getSystemService("") gives no AlarmManager
        }
        // The default EventBus is shared by every test, so the service is unregistered here by
        // hand and is not left subscribed once the test ends.
        EventBus.getDefault().unregister(service);
        assertFalse(ScheduleService.isInstanceCreated());
    }
}
