/*
 * Checks that HeaderJsonRequest treats an HTTP 401 as a failed parse, so the request reports an
 * error and not a success.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertFalse;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own copy of HeaderJsonRequest. */
@RunWith(RobolectricTestRunner.class)
public class HeaderJsonRequestTest {

    @Test
    public void unauthorizedIsAnErrorSoTheLocationsAreKept() throws Exception {
        // The listeners can be null because parseNetworkResponse is called directly and no queue
        // ever delivers a result.
        HeaderJsonRequest request = new HeaderJsonRequest(Request.Method.POST, "http://127.0.0.1/locations",
                new JSONObject(), new JSONObject(), null, null);
        // The body is valid JSON, so the failed parse can only come from the 401 status.
        NetworkResponse unauthorized = new NetworkResponse(401, "{}".getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false);
        assertFalse(request.parseNetworkResponse(unauthorized).isSuccess());
    }
}
