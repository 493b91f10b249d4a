/*
 * Handles a failed batch upload: it first reports the error to the sync manager, which ends the
 * sync, then releases the batch's records back to the store.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements Response.ErrorListener {
    final LocationSyncManager manager;
    final List records;

    BatchErrorListener(LocationSyncManager manager, List records) {
        this.manager = manager;
        this.records = records;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        manager.handleError(error);
        manager.handleBatchResult(false, records);
    }
}
