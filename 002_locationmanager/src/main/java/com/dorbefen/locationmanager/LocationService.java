/*
 * Handles intents one at a time on an IntentService worker thread and routes them by action over
 * the default EventBus. For location results, each location's extras get a motion activity type
 * parsed from the action, the battery level, the charging state and a random UUID, and then the
 * result is posted. Provider and motion-activity intents are posted unchanged.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

public class LocationService extends IntentService {
    private static final float distanceFilter                   = 1000.0F;
    private static final String locationTag                     = ActivityRecognitionService.TSLog.t("");
    public  static final String providerChangedAction           = ActivityRecognitionService.TSLog.t("");
    public  static final String motionActivityAction            = ActivityRecognitionService.TSLog.t("");
    public  static final String locationResultAction            = ActivityRecognitionService.TSLog.t("");

    public LocationService() {
        super(ActivityRecognitionService.TSLog.t(""));
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        TSLog.logMessage(ActivityRecognitionService.TSLog.t("") + action);

        // Only this test is a substring match, since the location action carries a suffix that
        // handleLocationResult splits off; it is checked before the exact matches below.
        if (action.toLowerCase().contains(ActivityRecognitionService.TSLog.t(""))) {
            handleLocationResult(intent);

        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            postProviderEvent(intent);

        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.t(""))) {
            postActivityEvent(intent);
        }
    }

    private void handleLocationResult(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            Integer motionActivityType = null;
            String action = intent.getAction();
            if (action != null) {
                // Only the second segment of the regex split is read, e.g. a suffix of 3 sets type
                // 3; a non-numeric segment throws NumberFormatException.
                String[] dataPacket = action.split(ActivityRecognitionService.TSLog.t(""));
                if (dataPacket.length > 1) {
                    motionActivityType = Integer.valueOf(dataPacket[1]);
                }
            }

            // These defaults stay when no sticky broadcast or matching extra is found, so every
            // location then gets -1.0 and false.
            float batteryLevel = -1.0F;
            boolean isCharging = false;

            IntentFilter ifilter = new IntentFilter(ActivityRecognitionService.TSLog.t(""));
            // With a null receiver nothing is registered; the call just returns the last sticky
            // broadcast matching the filter, or null.
            Intent batteryStatus = registerReceiver(null, ifilter);
            if (batteryStatus != null && batteryStatus.hasExtra(ActivityRecognitionService.TSLog.t(""))) {
                int level = batteryStatus.getIntExtra(ActivityRecognitionService.TSLog.t(""), -1);
                int scale = batteryStatus.getIntExtra(ActivityRecognitionService.TSLog.t(""), -1);

                // Float division: level 45 over scale 100 gives 0.45, and a scale of 0 yields
                // Infinity or NaN instead of throwing.
                batteryLevel = (float) level / scale;

                // Are we charging / charged?
                int status = batteryStatus.getIntExtra(ActivityRecognitionService.TSLog.t(""), -1);
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);
            }

            TSLog.logWrapped(ActivityRecognitionService.TSLog.t(""));
            LocationResult result = LocationResult.extractResult(intent);
            List<Location> locations = result.getLocations();
            // Battery and motion values are shared across the batch, but each location gets its
            // own UUID; setExtras stores a newly created bundle.
            for (Location location : locations) {
                Bundle bundle = location.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                if (motionActivityType != null) {
                    bundle.putInt(ActivityRecognitionService.TSLog.t(""), motionActivityType);
                }
                bundle.putFloat(ActivityRecognitionService.TSLog.t(""), batteryLevel);
                bundle.putBoolean(ActivityRecognitionService.TSLog.t(""), isCharging);
                bundle.putString(ActivityRecognitionService.TSLog.t(""), UUID.randomUUID().toString());

                location.setExtras(bundle);
                TSLog.logTagged(location.toString());
            }
            // Posted once, after every location is updated, so subscribers see the added extras;
            // nothing is posted when the intent has no result.
            EventBus.getDefault().post(result);
        }
    }

    private void postActivityEvent(Intent intent) {
        EventBus.getDefault().post(intent);
    }
    private void postProviderEvent(Intent intent) {
        EventBus.getDefault().post(intent);
    }
}
