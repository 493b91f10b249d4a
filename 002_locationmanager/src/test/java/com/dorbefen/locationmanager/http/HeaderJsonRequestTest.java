/*
 * Runs HeaderJsonRequest through the real Volley queue of a LocationSyncManager against a JDK
 * HttpServer on loopback. A 200 JSON reply reaches the success listener with the parsed body,
 * sends the custom header and posts a Bundle. A 500 reaches the error listener with its status. A
 * 401 is parsed directly and fails. The queue is taken from the manager by reflection on its
 * requestQueue field.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.BusRecorder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HeaderJsonRequest on the request queue of a LocationSyncManager, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HeaderJsonRequestTest {
    private HttpServer server;
    private final AtomicReference<String> seenHeader = new AtomicReference<>();
    private RequestQueue queue;
    private String url;

    private void respond(int status, String body) throws Exception {
        // Binding to port 0 lets the system pick a free port, which is read back into url, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            // Keeps the X-Device header of the latest request, so the test can check that the
            // headers object was sent as HTTP headers.
            seenHeader.set(exchange.getRequestHeaders().getFirst("X-Device"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The reply length is given up front, so the response carries a Content-Length.
            // Closing the body stream afterwards ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    @Before
    public void setUp() throws Exception {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        LocationSyncManager manager = new LocationSyncManager(service, null);
        Field field = LocationSyncManager.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        queue = (RequestQueue) field.get(manager);
    }

    @After
    public void tearDown() {
        // Stopping the queue ends its dispatcher threads. stop(0) shuts the server at once without
        // waiting for open exchanges. server is null when a test never called respond, as in the
        // 401 test.
        queue.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    private void send(AtomicReference<Object> outcome) throws Exception {
        // Both listeners write to the same reference, so whichever fires, the parsed JSONObject or
        // the VolleyError, becomes the outcome.
        queue.add(new HeaderJsonRequest(Request.Method.POST, url, new JSONObject("{\"location\": {}}"),
                new JSONObject("{\"X-Device\": \"phone-1\"}"), outcome::set, outcome::set));
        // Volley hands results to the main looper, which Robolectric only runs when told. Each
        // turn idles that looper and sleeps 10 ms while the network thread works. After 1000
        // turns, about 10 s, the loop gives up and the outcome stays null.
        for (int i = 0; (outcome.get() == null) && (i < 1000); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void okWithAJsonBodyReachesTheListenerWithTheParsedBody() throws Exception {
        respond(200, "{\"saved\": 1}");
        AtomicReference<Object> outcome = new AtomicReference<>();
        try (BusRecorder bus = new BusRecorder()) {
            send(outcome);
            // The cast throws ClassCastException if the error listener fired instead of the
            // success listener.
            assertEquals(1, ((JSONObject) outcome.get()).getInt("saved"));
            assertEquals("phone-1", seenHeader.get());
            assertFalse(bus.of(Bundle.class).isEmpty());   // the response bundle
        }
    }

    @Test
    public void serverErrorReachesTheErrorListener() throws Exception {
        respond(500, "failed");
        AtomicReference<Object> outcome = new AtomicReference<>();
        send(outcome);
        VolleyError error = (VolleyError) outcome.get();
        // The server did answer, so Volley attaches the response to the error and the status can
        // be read from it.
        assertNotNull(error.networkResponse);
        assertEquals(500, error.networkResponse.statusCode);
    }

    @Test
    public void unauthorizedIsAnErrorSoTheLocationsAreKept() throws Exception {
        HeaderJsonRequest request = new HeaderJsonRequest(Request.Method.POST, "http://127.0.0.1/locations",
                new JSONObject(), new JSONObject(), null, null);
        NetworkResponse unauthorized = new NetworkResponse(401, "{}".getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false);
        assertFalse(request.parseNetworkResponse(unauthorized).isSuccess());
    }
}
