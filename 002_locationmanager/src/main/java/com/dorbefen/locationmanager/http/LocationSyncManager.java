/*
 * Drains stored location records to an HTTP endpoint one request at a time, either singly or in
 * batches depending on Settings. startSync sets a syncing flag and sends the first request. The
 * success listeners are built with this manager and the records they carry; handleSingleResult or
 * handleBatchResult then deletes the posted records, remembers them in pendingLocations and sends
 * the next request. When the store yields nothing more, broadcastPendingLocations posts one
 * LocationEvent listing the posted records and clears the flag. On a failed result, the records
 * are released back to the store, and handleError posts the error details and clears the flag.
 */
package com.dorbefen.locationmanager.http;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.location.StringDecoder;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncManager {
    private static final String logTag = StringDecoder.decode("");
    private Service service;
    private LocationStore locationDao;
    /**
     * Records posted during the current run. The list is cleared only by
     * broadcastPendingLocations, so records posted before a failure stay here and are included in
     * the next run's broadcast.
     */
    private List pendingLocations = new ArrayList();
    /**
     * Guards startSync against a second concurrent run. It is reset by broadcastPendingLocations
     * and handleError, not by the failure branches of the result handlers.
     */
    private Boolean syncing = false;

    private RequestQueue requestQueue;

    public LocationSyncManager(BackgroundGeolocationService service, LocationStore locationDao) {
        this.service = service;
        this.locationDao = locationDao;
        // The queue is built on a SyncHttpStack that receives this manager.
        requestQueue = Volley.newRequestQueue(this.service, new SyncHttpStack(this));
    }

    public void startSync() {
        // A call made while a run is active is logged and ignored rather than queued.
        if (syncing) {
            TSLog.logRaw(StringDecoder.decode(""));
            return;
        }
        syncing = true;
        if (Settings.getBatchSync()) {
            sendNextBatch();
        } else {
            sendNextLocation();
        }
    }
    /**
     * Send a single location.
     */
    private void sendNextLocation() {
        // takeFirst yields null when nothing is left, which ends the run with a broadcast.
        LocationRecord record = locationDao.takeFirst();
        if (record != null) {
            HeaderJsonRequest request = createSingleRequest(record);
            requestQueue.add(request);
        } else {
            broadcastPendingLocations();
        }
    }
    /**
     * Send a batch of locations
     */
    private void sendNextBatch() {
        // Example: with a maximum of 100 and 250 stored records, if takeBatch returns up to that
        // many, the run sends 100, 100 and 50, then gets an empty list and broadcasts all 250.
        List records = locationDao.takeBatch(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            HeaderJsonRequest request = createBatchRequest(records);
            requestQueue.add(request);
        } else {
            broadcastPendingLocations();
        }
    }

    private HeaderJsonRequest createSingleRequest(LocationRecord record) {
        TSLog.logInfo(StringDecoder.decode("") + record.id);
        HeaderJsonRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            // The record's JSON is added to the configured params under one key. The request is
            // then tagged with this manager, replacing the url tag set by HeaderJsonRequest. If
            // put throws, null is returned.
            params.put(StringDecoder.decode(""), record.json);
            request = new HeaderJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new SingleSuccessListener(this, record), new SingleErrorListener(this, record));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private HeaderJsonRequest createBatchRequest(List records) {
        TSLog.logTagged(StringDecoder.decode(""));
        JSONArray jsonArray = new JSONArray();
        // Records keep their list order in the array.
        for (Iterator it = records.iterator(); it.hasNext();) {
            LocationRecord record = (LocationRecord) it.next();
            jsonArray.put(record.json);
        }
        HeaderJsonRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(StringDecoder.decode(""), jsonArray);
            // Both listeners receive the same list, so the result handler deletes or releases
            // exactly the records that were sent.
            request = new HeaderJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new BatchSuccessListener(this, records), new BatchErrorListener(this, records));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Emits an event bearing all successfully posted locations.
     */
    private void broadcastPendingLocations() {
        LocationEvent event = new LocationEvent(StringDecoder.decode(""));
        Bundle bundle = event.getBundle();
        bundle.putBoolean(StringDecoder.decode(""), true);
        JSONArray array = new JSONArray();
        for (Iterator it = pendingLocations.iterator(); it.hasNext();) {
            LocationRecord location = (LocationRecord) it.next();
            array.put(location.json);
        }
        bundle.putString(StringDecoder.decode(""), array.toString());
        // The flag is cleared and the list emptied after the array is built, so the event carries
        // this run's records while a run started from a subscriber begins empty.
        syncing = false;
        pendingLocations.clear();
        EventBus.getDefault().post(event);
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Test for network connectivity by attempting #getActiveNetworkInfo
     * @return boolean
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(StringDecoder.decode(""));
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, or when one is present but not connected.
        if ((info != null) && info.isConnected()) {
            return true;
        }
        return false;
    }
    /**
    * Handles the result of posting a batch of locations.
    * On success, stores the records as "pending locations", destroys them and continues with the next batch.
    * @param success
    * @param records
    */
    void handleBatchResult(Boolean success, List records) {
        // On success, the chain continues through sendNextBatch until the store is empty. On
        // failure, the records are only released, and syncing is left as it is.
        if (success) {
            // Store a list of all successful posted locations to broadcast to client later.
            for (Iterator i = records.iterator(); i.hasNext();) {
                LocationRecord record = (LocationRecord) i.next();
                pendingLocations.add(record);
            }
            // Destroy the locations which were successfully posted.
            locationDao.deleteBatch(records);
            // Continue processing.
            sendNextBatch();
        } else {
            // Leave the locations in the DB.
            locationDao.releaseBatch(records);
        }
    }
    /**
     * Handles the result of posting a single location.
     * On success, stores the record as a "pending location", destroys it and continues with the next location.
     * @param success
     * @param record
     */
    void handleSingleResult(Boolean success, LocationRecord record) {
        // Same chain as the batch handler, one record at a time; on failure, the record is
        // released and no further request is sent.
        if (success) {
            // Add a posted location to stack of pending locations.
            pendingLocations.add(record);
            // Destroy the location which was successfully posted.
            locationDao.delete(record);
            // Continue processing locations.
            sendNextLocation();
        } else {
            // Leave the location in the DB.
            locationDao.release(record);
        }
    }
    /**
    * Posts the error and a bundle with its details, then logs them.
    * @param error
    */
    void handleError(VolleyError error) {
        // Cleared first, so startSync accepts a new run after any request error.
        syncing = false;
        EventBus.getDefault().post(error);

        // statusCode stays 0 when the error carries no network response.
        int statusCode         = 0;
        String errorMessage    = error.getMessage();
        String responseMessage = null;
        String responseText    = "";
        
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        bundle.putBoolean(StringDecoder.decode(""), true);
        bundle.putString(StringDecoder.decode(""), "");

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            // The full body goes into the bundle; only the logged copy is cut to 500 characters,
            // so a 1200-character body logs its first 500.
            responseMessage = new String(error.networkResponse.data);
            bundle.putString(StringDecoder.decode(""), responseMessage);
            
            responseText = responseMessage;
            if (responseText.length() > 500) {
                responseText = responseText.substring(0, 500);
            }
        }
        bundle.putInt(StringDecoder.decode(""), statusCode);
        EventBus.getDefault().post(bundle);

        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + statusCode);
        if (errorMessage != null) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + errorMessage);
        } else {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + error.toString());
        }
        if (responseMessage != null) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + responseText);
        }
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
    }
}
