// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
package com.google.android.gms.location;

import java.io.Serializable;

public class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public static class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            geofence.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * Unlike the library, build checks nothing and returns the builder's single instance, so
         * later setter calls change a geofence that was already built.
         */
        public Geofence build() {
            return geofence;
        }
    }

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionTypes;
    private int loiteringDelay;

    public String getRequestId() {
        return requestId;
    }
}
