/*
 * Reports a successful single-record upload to the sync manager, which deletes that record and
 * sends the next one; the response body itself is not read.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class SingleSuccessListener implements Response.Listener<JSONObject> {
    final LocationSyncManager manager;
    final LocationRecord record;

    SingleSuccessListener(LocationSyncManager manager, LocationRecord record) {
        this.manager = manager;
        this.record = record;
    }

    public void onSuccess(JSONObject jsonObject) {
        manager.handleSingleResult(true, record);
    }

    @Override
    public void onResponse(JSONObject response) {
        onSuccess(response);
    }
}
