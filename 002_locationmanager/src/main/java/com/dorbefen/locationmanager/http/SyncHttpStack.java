/*
 * Volley's HurlStack, unchanged, holding a reference to the LocationSyncManager that owns it.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HttpStack of a LocationSyncManager's request queue.
 */
class SyncHttpStack extends HurlStack {
    final LocationSyncManager manager;

    SyncHttpStack(LocationSyncManager manager) {
        this.manager = manager;
    }
}
