// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        /**
         * An empty request builds here, whereas the library's build throws when no geofence was
         * added.
         */
        public GeofencingRequest build() {
            return request;
        }
    }

    private final List<Geofence> geofences = new ArrayList<>();
    private int initialTrigger;

    public List<Geofence> getGeofences() {
        return geofences;
    }
}
