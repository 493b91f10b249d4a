// Stand-in for Google Play services (com.google.android.gms:play-services-location): see README.
// A result travels in an Intent as a ParcelableArrayList of Locations under EXTRA_LOCATIONS.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {
    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.LocationResult.locations";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public static boolean hasResult(Intent intent) {
        return (intent != null) && intent.hasExtra(EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
