// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// A result travels in an Intent as a Serializable extra under EXTRA_RESULT.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable here, whereas the library's result is Parcelable and also holds a list of probable
 * activities.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return (intent != null) && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}
