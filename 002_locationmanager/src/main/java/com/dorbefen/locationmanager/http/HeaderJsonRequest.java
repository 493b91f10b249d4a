/*
 * Volley JSON request that sends headers taken from a JSONObject and reports every raw response on
 * the default EventBus before deciding the outcome. parseNetworkResponse posts a Bundle with the
 * status code and body. It returns an error for any status other than 200, 201 or 204; otherwise
 * it returns the body parsed as JSON, falling back to an empty object. getHeaders turns the stored
 * JSONObject into the String map that Volley sends.
 */
package com.dorbefen.locationmanager.http;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.StringDecoder;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderJsonRequest extends JsonObjectRequest {
    private static final String logTag = StringDecoder.decode("");
    private JSONObject headers;

    public HeaderJsonRequest(int method, String url, JSONObject postData, JSONObject headers, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, postData, listener, errorListener);
        // 20000 ms timeout, zero retries and backoff multiplier 1, so each request is tried once.
        // The url tag set next can be replaced by the caller.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        setTag(url);

        this.headers = headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.logInfo(StringDecoder.decode("") + response.statusCode);
        
        String httpResponseText = null;
        
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        bundle.putInt(StringDecoder.decode(""), response.statusCode);
        bundle.putBoolean(StringDecoder.decode(""), true);
        if (response.data != null) {
            // Decoded with the platform default charset.
            httpResponseText = new String(response.data);
            bundle.putString(StringDecoder.decode(""), httpResponseText);
        }
        // Posted before the status check, so subscribers see failed responses as well as
        // successful ones.
        EventBus.getDefault().post(bundle);

        // Only these three codes count as success; a 202, for example, becomes an error even
        // though it is in the 2xx range.
        if ((response.statusCode != 200) && (response.statusCode != 201) && (response.statusCode != 204)) {
            if (httpResponseText != null) {
                TSLog.logError(StringDecoder.decode(""));
                Log.i(StringDecoder.decode(""), httpResponseText);
                return Response.error( new VolleyError(StringDecoder.decode("") + response.statusCode));
            } else {
                return Response.error( new VolleyError(StringDecoder.decode("")));
            }
        }
        
        // Parse JSON response.
        JSONObject json = new JSONObject();
        // A missing or empty body yields an empty JSONObject. An unparseable body is logged as a
        // warning but is still returned as success with an empty object.
        if ((httpResponseText != null) && (httpResponseText.length() > 0)) {
            try {
                json = new JSONObject(httpResponseText);
            } catch (JSONException e) {
                TSLog.logWarning(StringDecoder.decode(""));
            }
        }
        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map getHeaders() {
        Map<String, String> headersMap = new HashMap<String, String>();
        Iterator<String> keys = headers.keys();
        try {
            while( keys.hasNext() ) {
                String key = keys.next();
                if (key == null) {
                    continue;
                }
                // A JSONException ends the loop, and the headers copied so far are still returned.
                headersMap.put(key, headers.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headersMap;
    }
}
