/*
 * Uploads stored location records to the configured server through a Volley queue, either one
 * record per request or in batches sized by Settings. startSync marks a sync as running and sends
 * the first request. Each success handler deletes the sent records from the store, collects them
 * and sends the next request, so uploads run one after another until the store yields nothing. The
 * collected records are then posted as a LocationEvent and the syncing flag is cleared. A failure
 * posts the error, releases the records back to the store and ends the sync without a broadcast.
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
    private RequestQueue requestQueue;

    /**
     * Records uploaded during the current sync; filled by the result handlers and emptied by
     * broadcastPendingLocations.
     */
    private List pendingLocations = new ArrayList();

    /**
     * Guards startSync against overlapping runs; set there and cleared by handleError or
     * broadcastPendingLocations.
     */
    private Boolean syncing = false;

    public LocationSyncManager(BackgroundGeolocationService service, LocationStore dao) {
        this.service = service;
        this.locationDao = dao;
        // The queue sends its network calls through a SyncHttpStack built with this manager.
        this.requestQueue = Volley.newRequestQueue(this.service, new SyncHttpStack(this));
    }

    /**
     * Puts one record's JSON into the Settings params under a single key; on JSONException it
     * returns null.
     */
    private HeaderJsonRequest createSingleRequest(LocationRecord record) {
        TSLog.logInfo(StringDecoder.decode("") + record.id);
        HeaderJsonRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(StringDecoder.decode(""), record.json);

            request = new HeaderJsonRequest(
                Settings.getHttpMethod(),
                Settings.getUrl(),
                params,
                Settings.getHeaders(),
                new SingleSuccessListener(this, record),
                new SingleErrorListener(this, record));
            // Replaces the URL tag set in the HeaderJsonRequest constructor, so every request from
            // this manager shares one tag.
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Collects each record's JSON into one array in list order and sends it under one key
     * alongside the configured params.
     */
    private HeaderJsonRequest createBatchRequest(List records) {
        TSLog.logTagged(StringDecoder.decode(""));
        HeaderJsonRequest request = null;
        JSONArray locations = new JSONArray();
        for (Iterator iterator = records.iterator(); iterator.hasNext();) {
            LocationRecord record = (LocationRecord) iterator.next();
            locations.put(record.json);
        }
        try {
            JSONObject params = Settings.getParams();
            params.put(StringDecoder.decode(""), locations);

            request = new HeaderJsonRequest(
                Settings.getHttpMethod(),
                Settings.getUrl(),
                params,
                Settings.getHeaders(),
                new BatchSuccessListener(this, records),
                new BatchErrorListener(this, records));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Ends the sync and reports the failure twice on the EventBus: as the raw VolleyError, and as
     * a Bundle with the HTTP status and the full body. The status is 0 when there was no response.
     * The body is cut to 500 characters only for the log lines.
     */
    void handleError(VolleyError error) {
        syncing = false;
        EventBus.getDefault().post(error);

        Bundle bundle;
        String errorMessage = error.getMessage();
        int responseCode = 0;
        String responseString = null;

        bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        bundle.putBoolean(StringDecoder.decode(""), true);
        bundle.putString(StringDecoder.decode(""), "");

        if (error.networkResponse != null) {
            responseCode = error.networkResponse.statusCode;
            responseString = new String(error.networkResponse.data);
            bundle.putString(StringDecoder.decode(""), responseString);
            if (responseString.length() > 500) {
                responseString = responseString.substring(0, 500);
            }
        }
        bundle.putInt(StringDecoder.decode(""), responseCode);
        EventBus.getDefault().post(bundle);

        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + responseCode);
        if (errorMessage != null) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + errorMessage);
        } else {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + error.toString());
        }
        if (responseString != null) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + responseString);
        }
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * On success the record is kept for the broadcast, deleted from the store and the next one is
     * requested, so the chain continues. On failure the record is released back to the store and
     * the chain stops.
     */
    void handleSingleResult(Boolean success, LocationRecord record) {
        if (success) {
            this.pendingLocations.add(record);
            locationDao.delete(record);
            this.sendNextLocation();
        } else {
            locationDao.release(record);
        }
    }
    /**
     * Works like handleSingleResult for a list: all records are deleted in one call before the
     * next batch is taken.
     */
    void handleBatchResult(Boolean success, List records) {
        if (success) {
            for (Iterator iterator = records.iterator(); iterator.hasNext();) {
                LocationRecord record = (LocationRecord) iterator.next();
                this.pendingLocations.add(record);
            }
            locationDao.deleteBatch(records);
            this.sendNextBatch();
        } else {
            locationDao.releaseBatch(records);
        }
    }

    /**
     * A null record ends the chain and triggers the broadcast of everything uploaded in this run.
     */
    private void sendNextLocation() {
        LocationRecord record = locationDao.takeFirst();
        if (record != null) {
            this.requestQueue.add(this.createSingleRequest(record));
        } else {
            this.broadcastPendingLocations();
        }
    }

    /**
     * A non-empty list goes out as one request; an empty list ends the chain and triggers the
     * broadcast.
     */
    private void sendNextBatch() {
        List records = locationDao.takeBatch(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            this.requestQueue.add(this.createBatchRequest(records));
        } else {
            this.broadcastPendingLocations();
        }
    }

    /**
     * Posts every record uploaded in this sync as a JSON array string. The flag and the list are
     * cleared before posting, so a subscriber that calls startSync on this event can begin a new
     * run.
     */
    private void broadcastPendingLocations() {
        LocationEvent event = new LocationEvent(StringDecoder.decode(""));
        Bundle bundle = event.getBundle();
        bundle.putBoolean(StringDecoder.decode(""), true);
        JSONArray locations = new JSONArray();
        for (Iterator iterator = pendingLocations.iterator(); iterator.hasNext();) {
            LocationRecord record = (LocationRecord) iterator.next();
            locations.put(record.json);
        }
        bundle.putString(StringDecoder.decode(""), locations.toString());

        syncing = false;
        pendingLocations.clear();

        EventBus.getDefault().post(event);
    }

    /**
     * A second call while a sync runs only logs and returns; Settings.getBatchSync chooses batch
     * or single-record mode for the whole run.
     */
    public void startSync() {
        if (this.syncing) {
            TSLog.logRaw(StringDecoder.decode(""));
            return;
        }
        this.syncing = true;
        if (Settings.getBatchSync()) {
            this.sendNextBatch();
        } else {
            this.sendNextLocation();
        }
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * Reads the active network from the system connectivity service; it does not check whether the
     * server itself can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(StringDecoder.decode(""));
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
