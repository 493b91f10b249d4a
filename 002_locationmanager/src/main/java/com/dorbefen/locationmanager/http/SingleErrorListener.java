/*
 * Handles a failed single-record upload: the manager ends the sync and posts the error, a debug
 * line logs it, and then the record is released back to the store.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.location.StringDecoder;

class SingleErrorListener implements Response.ErrorListener {
    final LocationSyncManager manager;
    final LocationRecord record;

    SingleErrorListener(LocationSyncManager manager, LocationRecord record) {
        this.manager = manager;
        this.record = record;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        manager.handleError(error);
        TSLog.logDebug(StringDecoder.decode("") + error);

        manager.handleSingleResult(false, record);
    }
}
