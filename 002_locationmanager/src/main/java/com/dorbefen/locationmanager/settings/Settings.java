/*
 * Holds the app's location-tracking configuration in memory and persists parts of it through
 * SharedPreferences. A static initializer registers every known setting as a name and type code.
 * load() copies matching keys from a JSON string stored in preferences into the shared values
 * Bundle. The typed getters and setters then read or write that Bundle, and some also write
 * preferences directly. getState() serializes the Bundle back to JSON. A separate group of methods
 * checks a token against a stored license hash and salt and records the outcome in static flags.
 */
package com.dorbefen.locationmanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * Registry of SettingEntry objects in registration order; load, print and getState all iterate
     * it, so only names registered here are copied from or written to JSON. The list is raw, so
     * each element is cast back to SettingEntry.
     */
    public static ArrayList settings = new ArrayList();
    /**
     * Names that load found already present in values before overwriting them; cleared at the
     * start of every load, so it only describes the latest load.
     */
    public static ArrayList changed = new ArrayList();
    /**
     * Null until init is called, so any method that touches prefs throws a NullPointerException if
     * it runs before init.
     */
    private static SharedPreferences prefs;
    /**
     * Kept only in memory and never written to prefs, so it resets to false whenever the class is
     * loaded again.
     */
    private static boolean disableAutoSync = false;
    private static final Integer defaultLocationTimeout = 60;
    private static final Integer defaultMinimumActivityRecognitionConfidence = 80;
    private static final long defaultActivityRecognitionInterval = 10000L;
    private static final String emptyValue = StringDecoder.decode("");

    public static final String TRACKING_MODE_GEOFENCES;
    public static final String TRACKING_MODE_LOCATION;
    /**
     * Current setting values keyed by setting name; created in initDefaults, so it exists as soon
     * as the class is loaded, even before init or load run.
     */
    public static Bundle values;

    public static final Float MAXIMUM_LOCATION_ACCURACY = 100f;
    /**
     * Parsed form of the trigger-activities setting; null means it must be re-parsed, and load
     * sets it back to null when the stored JSON carries the matching key.
     */
    private static ArrayList triggerActivitiesCache;

    /**
     * Set once verifySignature has obtained a message digest; isValid needs both this and
     * signatureVerified.
     */
    private static boolean checkStarted = false;
    private static boolean signatureVerified = false;
    /**
     * Set when verification has to fall back to the salted checks, even if those checks fail.
     */
    private static boolean hasWarningFlag = false;
    private static boolean loaded = false;

    public static final String TAG;
    private static final String authKey;
    private static final String hashKeyName;
    private static final String saltKeyName;
    private static final String licenseKeyName;
    private static final String secretKey;
    private static final Integer defaultStationaryRadius = 25;

    /**
     * Single shared formatter used by formatDate; its time zone is set in the static block below.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""), Locale.ENGLISH);
    static {
        TRACKING_MODE_GEOFENCES = StringDecoder.decode("");
        authKey = StringDecoder.decode("");
        TRACKING_MODE_LOCATION = StringDecoder.decode("");
        secretKey = StringDecoder.decode("");
        licenseKeyName = StringDecoder.decode("");
        saltKeyName = StringDecoder.decode("");
        hashKeyName = StringDecoder.decode("");
        TAG = StringDecoder.decode("");

        // The time zone is applied once, here, so every formatDate result uses it.
        dateFormat.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));

        // Static fields initialize in textual order, so settings, changed and dateFormat already
        // exist when this runs. A field with an initializer declared below this block would be
        // re-initialized afterwards and wipe anything set here.
        initDefaults();
    }

    // Setting types: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array
    private static void initDefaults() {
        // Each entry pairs a decoded name with a type code from the comment above; that code
        // decides which Bundle and JSON accessor load, print and getState use for the name.
        Settings.values = new Bundle();

        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 2));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 4));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 4));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 4));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 4));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 5));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 5));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 5));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 1));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 0));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 6));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 4));
        Settings.settings.add(new SettingEntry(StringDecoder.decode(""), 3));
    }

	public static void init(SharedPreferences preferences) {
        // Must be called before load, reset or any getter or setter that reads prefs.
        prefs = preferences;
    }

    public static void reset() {
        // Clears only the in-memory values; the registry in settings stays, so a later load can
        // repopulate the Bundle.
        Settings.values.clear();

        SharedPreferences.Editor editor = prefs.edit();
        // Overwrites one preferences key with a decoded value; apply() writes it asynchronously.
        editor.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        editor.apply();
    }

    public static void load() {
        // Returns at once while loaded is true, leaving values and changed untouched.
        if (loaded) { return; }
        changed.clear();
        // Starts as an empty object so that, if parsing fails below, the loop finds no keys and
        // values keeps its current contents.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(prefs.getString(StringDecoder.decode(""), StringDecoder.decode("")));
            // A presence check alone invalidates the trigger-activities cache, so
            // getTriggerActivities re-parses the new string on its next call.
            if (json.has(StringDecoder.decode(""))) {
                triggerActivitiesCache = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        for (int i = 0; i < Settings.settings.size(); i++) {
            SettingEntry setting = (SettingEntry) Settings.settings.get(i);

            // Settings absent from the stored JSON keep whatever value the Bundle already holds.
            if (!json.has(setting.name)) { continue; }

            // Records an overwrite of an existing value, which changed(name) reports afterwards.
            if (values.containsKey(setting.name)) {
                changed.add(setting.name);
            }
            try {
                // A type mismatch, such as a string stored under an int setting, throws
                // JSONException; the catch below logs it and skips only that setting.
                switch (setting.type) {
                    case 3:
                        values.putBoolean(setting.name, json.getBoolean(setting.name));
                        break;
                    case 0:
                        values.putString(setting.name, json.getString(setting.name));
                        break;
                    case 4:
                        values.putLong(setting.name, json.getLong(setting.name));
                        break;
                    case 1:
                        values.putInt(setting.name, json.getInt(setting.name));
                        break;
                    case 2:
                        values.putFloat(setting.name, (float) json.getDouble(setting.name));
                        break;
                    case 5:
                        // Object (5) and array (6) settings are kept as serialized strings,
                        // because getParams, getGeofences and the other readers re-parse them on
                        // demand.
                        values.putString(setting.name, json.getJSONObject(setting.name).toString());
                        break;
                    case 6:
                        values.putString(setting.name,json.getJSONArray(setting.name).toString());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(StringDecoder.decode(""), StringDecoder.decode("") + setting.name + StringDecoder.decode(""));
            }
        }

        // Enforces the minimum stationary radius after loading. For example, a stored 10 is raised
        // to 25, and an absent value reads as the default 25 and is left alone.
        if (getStationaryRadius() < defaultStationaryRadius) {
            setStationaryRadius(defaultStationaryRadius);
        }
    }

    public static Boolean changed(String name) {
        // True only if the latest load overwrote a value already present for this name.
        return (changed.contains(name));
    }
    public static void print() {
        // The enabled flag is read from prefs rather than values, so it shows the persisted state.
        TSLog.logTagged(StringDecoder.decode("") + Settings.getEnabled());
        TSLog.logTagged(StringDecoder.decode("") + Settings.values.getBoolean(StringDecoder.decode(""), false));
        String line = "";

        for (int i=0;i<Settings.settings.size();i++) {
            SettingEntry setting = (SettingEntry) Settings.settings.get(i);
            // Two setting names are left out of the per-setting log lines.
            if (setting.name.equalsIgnoreCase(StringDecoder.decode("")) || setting.name.equalsIgnoreCase(StringDecoder.decode(""))) { continue; }

            // The Bundle getters here take no defaults, so a missing setting prints as false, 0,
            // 0.0 or null, according to its type.
            switch (setting.type) {
                case 3:
                    line = setting.name + StringDecoder.decode("")+ values.getBoolean(setting.name);
                    break;

                case 1:
                    line = setting.name + StringDecoder.decode("")+ values.getInt(setting.name);
                    break;

                case 4:
                    line = setting.name + StringDecoder.decode("")+ values.getLong(setting.name);
                    break;

                case 0:
                    line = setting.name + StringDecoder.decode("")+ values.getString(setting.name);
                    break;

                case 2:
                    line = setting.name + StringDecoder.decode("")+ values.getFloat(setting.name);
                    break;

                case 5:
                case 6:
                    line = setting.name + StringDecoder.decode("")+ values.getString(setting.name);
                    break;
            }
            TSLog.logTagged(line);
        }
    }

    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        for (int i = 0; i < Settings.settings.size(); i++) {
            SettingEntry setting = (SettingEntry) Settings.settings.get(i);
            if (Settings.values.containsKey(setting.name)) {
                try {
                    // This one setting is written to the state as a fixed decoded key and value
                    // instead of its stored value.
                    if (setting.name.equalsIgnoreCase(StringDecoder.decode(""))) {
                        state.put(StringDecoder.decode(""), StringDecoder.decode(""));
                        continue;
                    }
                    switch (setting.type) {
                        case 3:
                            state.put(setting.name, Settings.values.getBoolean(setting.name));
                            break;

                        case 0:
                            state.put(setting.name, Settings.values.getString(setting.name));
                            break;

                        case 1:
                            state.put(setting.name, Settings.values.getInt(setting.name));
                            break;

                        case 4:
                            state.put(setting.name, Settings.values.getLong(setting.name));
                            break;

                        case 2:
                            state.put(setting.name, Settings.values.getFloat(setting.name));
                            break;

                        case 5:
                            // Object and array settings are re-parsed from their stored strings; a
                            // malformed string hits the catch below and that setting is left out
                            // of the state.
                            state.put(setting.name, new JSONObject(Settings.values.getString(setting.name)));
                            break;
                        case 6:
                            state.put(setting.name, new JSONArray(Settings.values.getString(setting.name)));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(StringDecoder.decode(""), StringDecoder.decode("") + setting.name + StringDecoder.decode(""));
                }
            }
        }

        // SPECIAL HANDLERS
        try {
            // These keys are written after the loop, so they override any same-named values copied
            // from the Bundle; the first three come from prefs, and isMoving comes from values.
            state.put(StringDecoder.decode(""), Settings.getTrackingMode());
            state.put(StringDecoder.decode(""), Settings.getEnabled());
            state.put(StringDecoder.decode(""), Settings.getSchedulerEnabled());
            state.put(StringDecoder.decode(""), Settings.getIsMoving());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    public static ArrayList all() {
        // Returns the live registry list, so callers that modify it change what load, print and
        // getState iterate.
        return Settings.settings;
    }

    public static boolean has(String name) {
        // Checks the in-memory Bundle only, not prefs.
        return Settings.values.containsKey(name);
    }

    /**
     * Formats millis since epoch with the configured UTC date format.
     */
    public static String formatDate(long time) {
        // Formats epoch milliseconds with the shared formatter configured in the static block.
        return dateFormat.format(time);
    }

    /**
     * Odometer value, storing in SharedPreferences
     *
     * @return float distance
     */
    public static Float getOdometer() {
        // The odometer lives only in prefs, never in values, so clearing the Bundle in reset does
        // not touch it.
        return prefs.getFloat(StringDecoder.decode(""), 0f);
    }
    public static void setOdometer(Float value) {
        SharedPreferences.Editor editor = prefs.edit();
        // apply() commits asynchronously, so a reader on another path may briefly see the old
        // value.
        editor.putFloat(StringDecoder.decode(""), value);
        editor.apply();
    }

    /**
     * Returns the DISTANCE FILTER current adjusted by it's current speed (elasticity)
     */
    public static float calculateDistanceFilter(float speed) {
        // Current configured distanceFilter value.
        float distanceFilter = getDistanceFilter();

        // If coordinate has no speed, don't attempt to adjust for speed-elasticity.
        // If they've configured disableElasticity, don't adjust for speed-elasticity.
        if ((speed <= 0) || getDisableElasticity()) { return distanceFilter; }

        //  For each 5 meters/second of speed, -add- the original distanceFilter to itself.
        float speedClip = (float) (5 * Math.floor(speed / 5));
        // speedClip is the speed rounded down to a multiple of 5, and this divides it back to a
        // step count. For example, speed 12 gives speedClip 10, then (int)(10.5/5) = 2, so the
        // filter is doubled.
        float roundedSpeedClip = (int) ((speedClip + 0.5) / 5);
        // Speeds below 5 give a step count of 0; for example, speed 3 gives (int)(0.5/5) = 0. The
        // count is raised to 1, so slow movement keeps the configured filter rather than zeroing
        // it.
        if (roundedSpeedClip < 1) {
            roundedSpeedClip = 1;
        }
        // For example, a 300 m filter at speed 20 gives 4 × 300 = 1200, which the next step caps
        // to 1000.
        float adjustedFilter = roundedSpeedClip * distanceFilter;

        // Enforce maximum distance-filter of 1 km.
        adjustedFilter = (adjustedFilter < 1000) ? adjustedFilter : 1000;

        return adjustedFilter;
    }

    public static Integer getDesiredAccuracy() {
        Integer desiredAccuracy;
        // A missing setting reads as 0 and so maps to high accuracy. Values are matched exactly,
        // so 50 falls through to the default branch and yields balanced power.
        switch (Settings.values.getInt(StringDecoder.decode(""), 0)) {
            case -1:
            case 0:
                desiredAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                desiredAccuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                desiredAccuracy = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
            case 3000:
                desiredAccuracy = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                desiredAccuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return desiredAccuracy;
    }
    /**
     * Is plugin in enabled state?
     * @return boolean
     */
    public static boolean getEnabled() {
        // Reads prefs, while setEnabled writes both values and prefs, so this reflects the
        // persisted flag.
        return prefs.getBoolean(StringDecoder.decode(""), false);
    }
    public static void setEnabled(boolean value) {
        // Written to both stores, so getState and print agree with values, and the flag survives a
        // restart through prefs.
        Settings.values.putBoolean(StringDecoder.decode(""), value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringDecoder.decode(""), value);
        editor.apply();
    }
    /**
     * Is "schedule mode" enabled?
     */
    public static boolean getSchedulerEnabled() {
        // Like getEnabled, the scheduler flag is read from prefs, not from values.
        return prefs.getBoolean(StringDecoder.decode(""), false);
    }
    public static void setSchedulerEnabled(boolean value) {
        Settings.values.putBoolean(StringDecoder.decode(""), value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringDecoder.decode(""), value);
        editor.apply();
    }
    /**
     * Sets tracking-mode
     * @param mode
     */
    public static void setTrackingMode(String mode) {
        // Kept in values and prefs, but getTrackingMode reads only prefs.
        Settings.values.putString(StringDecoder.decode(""), mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringDecoder.decode(""), mode);
        editor.apply();
    }

    /**
     * @return tracking mode
     */
    public static String getTrackingMode() {
        // When nothing has been stored, the decoded default string is returned.
        return prefs.getString(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public static boolean isLocationTrackingMode() {
        // Compares the persisted mode case-insensitively against a decoded mode name.
        return getTrackingMode().equalsIgnoreCase(StringDecoder.decode(""));
    }

    /**
     * Returns 'disableElasticity' config
     */
    public static boolean getDisableElasticity() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }

    public static float getDistanceFilter() {
        // An unset distance filter reads as 0, which makes calculateDistanceFilter return 0 at any
        // speed.
        return Settings.values.getFloat(StringDecoder.decode(""), 0f);
    }
    public static void setDistanceFilter(float distance) {
        Settings.values.putFloat(StringDecoder.decode(""), distance);
    }

    public static String getUrl() {
        // Returns null when no URL has been set, because this Bundle getter has no default.
        return Settings.values.getString(StringDecoder.decode(""));
    }
    public static void setUrl(String url) {
        Settings.values.putString(StringDecoder.decode(""), url);
    }
    public static JSONObject getParams() {
        try {
            // Both a missing setting and an unparseable string yield an empty object, so callers
            // never receive null here.
            return Settings.values.containsKey(StringDecoder.decode("")) ? new JSONObject(Settings.values.getString(StringDecoder.decode(""))) : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decode(""));
            return new JSONObject();
        }
    }
    public static JSONObject getHeaders() {
        try {
            return Settings.values.containsKey(StringDecoder.decode("")) ? new JSONObject(Settings.values.getString(StringDecoder.decode(""))) : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decode(""));
            return new JSONObject();
        }
    }
    public static JSONObject getExtras() {
        try {
            // Unlike params and headers, a missing setting returns null here, while a parse
            // failure still returns an empty object, so callers must handle both cases.
            return Settings.values.containsKey(StringDecoder.decode("")) ? new JSONObject(Settings.values.getString(StringDecoder.decode(""))) : null;
        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decode(""));
            return new JSONObject();
        }
    }
    public static int getHttpMethod() {
        // Recognized method names are compared case-insensitively. A missing, null or unrecognized
        // value results in POST, and only the unrecognized case logs a warning.
        if (Settings.values.containsKey(StringDecoder.decode(""))) {
            String value = Settings.values.getString(StringDecoder.decode(""));
            if (value != null) {
                if (value.equalsIgnoreCase(StringDecoder.decode(""))) {
                    return Request.Method.POST;
                } else if (value.equalsIgnoreCase(StringDecoder.decode(""))) {
                    return Request.Method.PUT;
                } else if (value.equalsIgnoreCase(StringDecoder.decode(""))) {
                    return Request.Method.OPTIONS;
                } else {
                    TSLog.logWarning(StringDecoder.decode("") + value);
                    return Request.Method.POST;
                }
            }
        }
        return Request.Method.POST;
    }
    public static void setDisableAutoSync(boolean value) {
        // Runtime override that getAutoSync checks on top of the stored setting.
        disableAutoSync = value;
    }
    public static boolean getDisableAutoSync() {
        return disableAutoSync;
    }

    public static boolean getAutoSync() {
        // Auto-sync requires the key to be present, its value to be true and the in-memory
        // override to be off; an absent key counts as disabled despite the true default.
        return Settings.values.containsKey(StringDecoder.decode("")) && Settings.values.getBoolean(StringDecoder.decode(""), true) && !disableAutoSync;
    }
    public static boolean getBatchSync() {
        // False when the key is absent or set to false.
        return Settings.values.containsKey(StringDecoder.decode("")) && Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static int getMaxBatchSize() {
        // -1 is returned when no batch size is configured.
        return Settings.values.getInt(StringDecoder.decode(""), -1);
    }
    public static int getMaxDaysToPersist() {
        // The retention period defaults to 1 when unset.
        return Settings.values.getInt(StringDecoder.decode(""), 1);
    }
    public static void setIsMoving(Boolean value) {
        SharedPreferences.Editor editor = Settings.prefs.edit();
        // Writes values and prefs, but getIsMoving reads only values, so the persisted copy
        // matters only to code that reads prefs directly.
        values.putBoolean(StringDecoder.decode(""), value);
        editor.putBoolean(StringDecoder.decode(""), value);
        editor.apply();
    }
    public static boolean getIsMoving() {
        // False when the key is absent, which is the state after reset until setIsMoving or load
        // sets it.
        return Settings.values.containsKey(StringDecoder.decode("")) && Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForegroundService() {
        return Settings.values.containsKey(StringDecoder.decode("")) && Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getStopOnTerminate() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static long getStopTimeout() {
        // The defer and stop timeouts default to 0 when unset.
        return Settings.values.getLong(StringDecoder.decode(""), 0);
    }
    public static long getDeferTime() {
        return Settings.values.getLong(StringDecoder.decode(""), 0);
    }
    public static long getLocationUpdateInterval() {
        // Both update intervals default to 1000 when unset.
        return Settings.values.getLong(StringDecoder.decode(""), 1000);
    }
    public static long getFastestLocationUpdateInterval() {
        return Settings.values.getLong(StringDecoder.decode(""), 1000);
    }

    public static Integer getLocationTimeout() {
        // Falls back to defaultLocationTimeout (60) when unset.
        return Settings.values.getInt(StringDecoder.decode(""), defaultLocationTimeout);
    }

    public static Integer getStationaryRadius() {
        // Falls back to 25; load also raises any smaller stored value to 25.
        return Settings.values.getInt(StringDecoder.decode(""), defaultStationaryRadius);
    }
    public static void setStationaryRadius(Integer value) {
        // Writes values only; the radius is not persisted to prefs by this setter.
        Settings.values.putInt(StringDecoder.decode(""), value);
    }
    public static boolean getStartOnBoot() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForceReloadOnLocationChange() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForceReloadOnMotionChange() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForceReloadOnGeofence() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForceReloadOnBoot() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }
    public static boolean getForceReloadOnHeartbeat() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }

    public static Integer getHeartbeatInterval() {
        // -1 is returned when no heartbeat interval is configured.
        return Settings.values.getInt(StringDecoder.decode(""), -1);
    }

    /// ** LICENSE KEY
    private static String getLicenseHash() {
        // Returns null when unset so that verifySignature can reject the token early.
        return Settings.values.containsKey(StringDecoder.decode("")) ?  Settings.values.getString(StringDecoder.decode("")) : null;
    }

    private static String getLicenseSalt() {
        return Settings.values.containsKey(StringDecoder.decode("")) ?  Settings.values.getString(StringDecoder.decode("")) : null;
    }

    public static JSONArray getGeofences() {
        JSONArray geofences = new JSONArray();
        try {
            // Missing geofences parse from the decoded default string; a parse failure is logged
            // and an empty array is returned.
            geofences = new JSONArray(Settings.values.getString(StringDecoder.decode(""),  StringDecoder.decode("")));
        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decode(""));
            e.printStackTrace();
        }
        return geofences;
    }

    public static Integer getMinimumActivityRecognitionConfidence() {
        // Falls back to 80 when unset.
        return Settings.values.getInt(StringDecoder.decode(""), defaultMinimumActivityRecognitionConfidence);
    }

    public static ArrayList getTriggerActivities() {
        // Parsed once and cached; the same mutable list is returned on every call until load
        // clears the cache.
        if (triggerActivitiesCache == null) {
            triggerActivitiesCache = parseTriggerActivities(Settings.values.getString(StringDecoder.decode(""), StringDecoder.decode("")));
        }
        return triggerActivitiesCache;
    }

    public static JSONArray getSchedule() {
        JSONArray schedule = new JSONArray();
        // Returns an empty array when the schedule is absent or cannot be parsed.
        if (Settings.values.containsKey(StringDecoder.decode(""))) {
            try {
                schedule = new JSONArray(Settings.values.getString(StringDecoder.decode("")));
            } catch (JSONException e) {
                TSLog.logError(StringDecoder.decode(""));
                e.printStackTrace();
            }
        }
        return schedule;
    }

    public static long getActivityRecognitionInterval() {
        // Falls back to 10000 when unset.
        return Settings.values.getLong(StringDecoder.decode(""), defaultActivityRecognitionInterval);
    }

    /**
     *  Whether stop-detection is fully disabled.
     */
    public static boolean getDisableStopDetection() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }

    public static String getNotificationTitle() {
        // Title and color default to null, while the notification text falls back to a decoded
        // default string.
        return Settings.values.getString(StringDecoder.decode(""), null);
    }

    public static String getNotificationText() {
        return Settings.values.getString(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public static String getNotificationColor() {
        return Settings.values.getString(StringDecoder.decode(""), null);
    }

    public static boolean getDebug() {
        return Settings.values.getBoolean(StringDecoder.decode(""), false);
    }

    public static Integer getMaxRecordsToPersist() {
        // -1 is returned when no record limit is configured.
        return Settings.values.getInt(StringDecoder.decode(""), -1);
    }

    // ** LICENSE KEY MANAGEMENT
    public static boolean activityIsLoaded(String token) {
        // Delegates straight to verifySignature; the boolean result and the static flags it sets
        // are the only outputs.
        return verifySignature(token);
    }

    public static boolean isValid() {
        // Both flags must be set, so a token checked before any digest was obtained, or never
        // checked, counts as invalid.
        return checkStarted && signatureVerified;
    }

    public static boolean hasWarning() {
        // True once the salted fallback has been reached, whether or not it matched.
        return hasWarningFlag;
    }

    private static void markCheckStarted() {
        checkStarted = true;
    }

    private static boolean verifySignature(String token) {
        String hash = getLicenseHash();
        String salt = getLicenseSalt();

        // An absent or empty stored hash fails immediately, without starting the check or touching
        // any flag.
        if ((hash == null) || hash.isEmpty()) { return false; }
        MessageDigest digest;
        try {
            // If the algorithm is unavailable, the method returns false before markCheckStarted,
            // so isValid stays false.
            digest = MessageDigest.getInstance(StringDecoder.decode(""));
        } catch (NoSuchAlgorithmException e) {
            TSLog.logError(StringDecoder.decode("") + e);
            return false;
        }

        markCheckStarted();

        // First attempt: the digest of the token combined with decoded text only, without the
        // salt.
        String content = token + StringDecoder.decode("") + StringDecoder.decode("");
        try {
            byte messageDigest[] = digest.digest(content.getBytes(StringDecoder.decode("")));
            // The digest is read as a non-negative BigInteger and formatted with a width of twice
            // its byte count; the result is compared to the stored hash case-insensitively.
            String checksum_1 = String.format(StringDecoder.decode("") + messageDigest.length * 2 + StringDecoder.decode(""), new BigInteger(1, messageDigest));
            if (checksum_1.equalsIgnoreCase(hash)) {
                signatureVerified = true;
                return true;
            }

            // Try with salt
            if ((salt == null) || salt.isEmpty()) {
                // Without a salt, only the first attempt is made.
                return false;
            }

            // The warning flag is set before the salted comparisons, so it stays set even when
            // they fail.
            hasWarningFlag = true;
            content = token + StringDecoder.decode("") + salt + StringDecoder.decode("");
            messageDigest = digest.digest(content.getBytes(StringDecoder.decode("")));
            String checksum_2 = String.format(StringDecoder.decode("") + messageDigest.length * 2 + StringDecoder.decode(""), new BigInteger(1, messageDigest));
            if (checksum_2.equalsIgnoreCase(hash)) {
                signatureVerified = true;
                return true;
            }

            // Third attempt: the digest of the salt with decoded text, leaving the token out.
            content = StringDecoder.decode("") + salt + StringDecoder.decode("");
            messageDigest = digest.digest(content.getBytes(StringDecoder.decode("")));
            String checksum_3 = String.format(StringDecoder.decode("") + messageDigest.length * 2 + StringDecoder.decode(""), new BigInteger(1, messageDigest));
            if (checksum_3.equalsIgnoreCase(hash)) {
                signatureVerified = true;
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logError(StringDecoder.decode("") + e);
            return false;
        }
        // No attempt matched; signatureVerified keeps whatever value an earlier call left.
        return false;
    }

    private static ArrayList parseTriggerActivities(String activitiesString) {
        ArrayList activities = new ArrayList();
        // Characters matching a decoded pattern are stripped before splitting, so names are
        // compared without them.
        activitiesString = activitiesString.replaceAll(StringDecoder.decode(""), "");
        // The string is split on a decoded pattern, and each piece is matched case-insensitively
        // against activity names.
        List<String> list = Arrays.asList(activitiesString.split(StringDecoder.decode("")));

        for (String key : list) {
            if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                activities.add(DetectedActivity.IN_VEHICLE);
            } else if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                activities.add(DetectedActivity.ON_BICYCLE);
            } else if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                activities.add(DetectedActivity.ON_FOOT);
            }  else if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                activities.add(DetectedActivity.RUNNING);
            }  else if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                activities.add(DetectedActivity.WALKING);
            } else {
                // Unknown names are logged and skipped, so a bad entry does not drop the valid
                // ones.
                Log.w(StringDecoder.decode(""), StringDecoder.decode("") + key);
            }
        }
        // The result holds DetectedActivity constants in input order, and a name listed twice
        // appears twice.
        return activities;
    }
}
