/*
 * Worker service that unpacks activity-recognition results from incoming intents and posts each
 * one on the default EventBus for its subscribers.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import de.greenrobot.event.EventBus;

/**
 * Receives the results of the activity updates BackgroundGeolocationService requests
 * and posts them on the EventBus.
 */
public class ActivityRecognitionService extends IntentService {
    public ActivityRecognitionService() {
        // IntentService uses this string as the name of its worker thread.
        super(TSLog.t(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without a result is dropped without notice, and nothing is posted.
        if (ActivityRecognitionResult.hasResult(intent)) {
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        }
    }

    /** The hook of the hidden strings: returns the text it is given. */
    static class TSLog {
        static String t(String text) {
            return text;
        }
    }
}
