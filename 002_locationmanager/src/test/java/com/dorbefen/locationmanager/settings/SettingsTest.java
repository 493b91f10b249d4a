/*
 * Robolectric tests for the static Settings class. Before each test, setUp binds Settings to the
 * application's shared preferences and empties Settings.values. The tests then check the
 * speed-based distance filter, the mapping from desired accuracy to LocationRequest priorities,
 * loading the config JSON from preferences and the licence check's refusals. Because every setting
 * reads the same key, one write changes what all the getters see, so each test sets only the value
 * it asserts on.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.LocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every setting's key is hidden, so all of them share the key "". */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so a test can write raw data into the same store that Settings reads on load.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE);
        Settings.init(prefs);
        // Clearing after init gives every test an empty values store, since the static Settings
        // would otherwise carry values over from the previous test.
        Settings.values.clear();
    }

    @Test
    public void distanceFilterGrowsWithSpeedUpToOneKilometre() {
        Settings.setDistanceFilter(50f);
        assertEquals(50f, Settings.calculateDistanceFilter(0f), 0f);     // no speed
        assertEquals(50f, Settings.calculateDistanceFilter(3f), 0f);     // under 5 m/s: at least the filter
        assertEquals(200f, Settings.calculateDistanceFilter(20f), 0f);     // 20 m/s: four 5 m/s steps
        // 100 m/s is twenty 5 m/s steps, and 20 × 50 reaches 1000, the one-kilometre limit in the
        // test's name.
        assertEquals(1000f, Settings.calculateDistanceFilter(100f), 0f);

        // Every setting shares the key, so every boolean getter now reads this true, not only the
        // elasticity switch.
        Settings.values.putBoolean("", true);                              // disableElasticity
        // With elasticity off, speed no longer scales the result, so 20 m/s gives the plain filter
        // instead of 200.
        assertEquals(Settings.getDistanceFilter(), Settings.calculateDistanceFilter(20f), 0f);
    }

    @Test
    public void desiredAccuracyMapsToLocationRequestPriorities() {
        // Each row pairs a stored desired-accuracy value with the priority expected back: zero or
        // below gives high accuracy, 10 and 50 give balanced, 100 gives low power, and 1000 or
        // above gives no power.
        int[][] mapping = {
            {-1, LocationRequest.PRIORITY_HIGH_ACCURACY},
            {0, LocationRequest.PRIORITY_HIGH_ACCURACY},
            {10, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY},
            {100, LocationRequest.PRIORITY_LOW_POWER},
            {1000, LocationRequest.PRIORITY_NO_POWER},
            {3000, LocationRequest.PRIORITY_NO_POWER},
            {50, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY},
        };
        for (int[] pair : mapping) {
            // Each pass overwrites the shared key, so every row is checked on its own.
            Settings.values.putInt("", pair[0]);
            // The cast selects the int overload of assertEquals.
            assertEquals(pair[1], (int) Settings.getDesiredAccuracy());
        }
    }

    @Test
    public void loadReadsTheConfigJsonFromThePreferencesByType() {
        // commit writes synchronously, so the JSON, which maps the shared key to true, is stored
        // before load reads it.
        prefs.edit().putString("", "{\"\": true}").commit();
        Settings.load();
        // only the boolean settings can read true; the last of them wins the shared key
        assertTrue(Settings.getDebug());
    }

    @Test
    public void licenceCheckRefusesWithoutAndWithALicenceHash() {
        // With nothing stored, the check refuses this package name.
        assertFalse(Settings.activityIsLoaded("cc.pathfinders.taskforce"));
        // A 32-character hex value under the shared key still fails the check, and isValid stays
        // false.
        Settings.values.putString("", "0123456789abcdef0123456789abcdef");
        assertFalse(Settings.activityIsLoaded("cc.pathfinders.taskforce"));
        assertFalse(Settings.isValid());
    }
}
