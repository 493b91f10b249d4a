/*
 * Robolectric tests for the scheduler. The first feeds ScheduleAlarmService intents that carry a
 * boolean flag and uses a BusRecorder to check that each one becomes a ScheduleEvent with the same
 * flag, in posting order. The second starts ScheduleService with an empty Settings store and
 * checks that its static instance flag is set while it runs and cleared after destroy.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.BusRecorder;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {

    @Test
    public void theAlarmPostsItsFlagAsAScheduleEvent() {
        // as ScheduleService.setAlarm builds it: the flag under the hidden key ""
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class);
        // The service is only created, not started, and the calls to onHandleIntent below handle
        // each intent directly on the test thread.
        ScheduleAlarmService service = Robolectric.buildService(ScheduleAlarmService.class).create().get();

        try (BusRecorder bus = new BusRecorder()) {
            // Both calls reuse one Intent, and putExtra replaces the value under the same key, so
            // the second call sees false.
            service.onHandleIntent(alarm.putExtra("", true));
            service.onHandleIntent(alarm.putExtra("", false));

            List<ScheduleEvent> events = bus.of(ScheduleEvent.class);
            assertEquals(2, events.size());
            assertEquals(true, events.get(0).getEnabled());
            assertEquals(false, events.get(1).getEnabled());
        }
    }

    @Test
    public void withNoScheduleEntryTheScheduleServiceStartsAndIsGoneAfterDestroy() {
        // Settings.values is static and shared between tests, so clearing it leaves this service
        // no schedule entry to act on.
        Settings.values.clear();
        ScheduleService service = Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1).get();
        assertTrue(ScheduleService.isInstanceCreated());
        try {
            service.onDestroy();
        } catch (NullPointerException e) {
            // the alarm service's name is hidden: getSystemService("") gives no AlarmManager
        }
        // Unregistering keeps the destroyed service off the shared default bus, so it cannot
        // receive events posted by later tests.
        EventBus.getDefault().unregister(service);
        assertFalse(ScheduleService.isInstanceCreated());
    }
}
