/*
 * Sends a JSON body with Volley and adds caller-supplied headers taken from a JSONObject. Each
 * response, whatever its status, is first posted on the default EventBus as a Bundle carrying the
 * status code and any body text. After that, 200, 201 and 204 become a success holding a parsed
 * JSON object, and any other status becomes a VolleyError. The retry policy makes each request a
 * single attempt.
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

    public HeaderJsonRequest(
        int method,
        String url,
        JSONObject params,
        JSONObject headers,
        Response.Listener listener,
        Response.ErrorListener errorListener) {

      super(method, url, params, listener, errorListener);
      // 20-second timeout, zero retries and backoff multiplier 1, so a failed upload reaches the
      // error listener once and Volley does not resend it.
      setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
      // Default tag is the URL; callers may overwrite it, as LocationSyncManager does with
      // setTag(this).
      setTag(url);
      this.headers = headers;
    }

    @Override
    public Map getHeaders() {
        // Builds a fresh map on every call from the stored JSON headers; a JSONException stops the
        // copying and returns the keys gathered so far.
        HashMap<String, String>headers = new HashMap<String, String>();
        Iterator<String> iter = this.headers.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null) {
                    headers.put(key, this.headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.logInfo(StringDecoder.decode("") + response.statusCode);
        Response rv;
        String responseString = null;

        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        bundle.putInt(StringDecoder.decode(""), response.statusCode);
        bundle.putBoolean(StringDecoder.decode(""), true);

        // The body is turned into text with the platform default charset; with no body,
        // responseString stays null, which later picks the error form that carries no status code.
        if (response.data != null) {
            responseString = new String(response.data);
            bundle.putString(StringDecoder.decode(""), responseString);
        }

        // Posted before the status is checked, so subscribers see every response, successful or
        // not.
        EventBus.getDefault().post(bundle);

        // 200, 201 and 204 are treated as success
        if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204)) {
            JSONObject jsonResponse = new JSONObject();

            // An empty body, as with a 204, or a body that is not a JSON object still succeeds,
            // with an empty JSONObject.
            if ((responseString != null) && (responseString.length() > 0)) {
                try {
                    jsonResponse = new JSONObject(responseString);
                } catch (JSONException e) {
                    TSLog.logWarning(StringDecoder.decode(""));
                }
            }

            rv = Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            // With a body, the error message includes the status code, for example a 500; without
            // a body the message has no code.
            if (responseString != null) {
                TSLog.logError(StringDecoder.decode(""));
                Log.i(StringDecoder.decode(""), responseString);
                rv = Response.error(new VolleyError(StringDecoder.decode("") + response.statusCode));
            } else {
                rv = Response.error(new VolleyError(StringDecoder.decode("")));
            }
        }
        return rv;
    }
}
