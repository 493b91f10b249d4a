/*
 * Passes a successful batch response to the sync manager, which deletes the listed records and
 * sends the next batch; the parsed JSON body is ignored.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    final LocationSyncManager manager;
    final List records;

    BatchSuccessListener(LocationSyncManager manager, List records) {
        this.manager = manager;
        this.records = records;
    }

    public void onSuccess(JSONObject jsonObject) {
        manager.handleBatchResult(true, records);
    }

    @Override
    public void onResponse(JSONObject response) {
        onSuccess(response);
    }
}
