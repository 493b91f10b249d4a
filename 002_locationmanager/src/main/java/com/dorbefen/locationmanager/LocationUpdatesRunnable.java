/*
 * When run, asks the fused location provider to send updates for the service's location request to
 * its pending intent via its Google API client.
 */
package com.dorbefen.locationmanager;

import com.google.android.gms.location.LocationServices;

class LocationUpdatesRunnable implements Runnable {
    final BackgroundGeolocationService service;

    LocationUpdatesRunnable(BackgroundGeolocationService service) {
        this.service    = service;
    }

    @Override
    public void run() {
        LocationServices.FusedLocationApi.requestLocationUpdates(service.googleApiClient, service.locationRequest, service.locationPendingIntent);
    }
}
