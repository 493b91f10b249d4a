// Stand-in for Google Play services (com.google.android.gms:play-services-base): see README.
// This stand-in is the Play services app, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The context is ignored here, whereas the library checks the installed Play services app.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
