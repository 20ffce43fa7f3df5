/*
 * Exercises Request through CallerRequest, whose priority and params are fixed per instance.
 * Responses, errors and finish callbacks all land in the one heard list, so each test asserts on a
 * single ordered record. The tests cover the cache key, POST body encoding, queue ordering, host
 * hashing, cancelling, and finishing with event-log markers. The Robolectric runner supplies the
 * main Looper. A finish called off the main thread posts its marker logging there, and that
 * logging shows up only after the Looper is idled.
 */
package com.sigmob.volley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * JUnit builds a new test instance for each test method, so heard starts empty in every test.
     */
    private final List<Object> heard = new ArrayList<>();

    /** A caller's request: its priority and params are its own. */
    private class CallerRequest extends Request<String> {
        final Priority priority;
        final Map<String, String> params;

        CallerRequest(int method, String url, Priority priority, Map<String, String> params) {
            // The listener passed to super receives delivered errors, as cancelStopsErrorDelivery
            // shows, so errors and responses share heard.
            super(method, url, heard::add);
            this.priority = priority;
            this.params = params;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes the body as UTF-8 without looking at headers, so the bytes of "ok" parse to
            // "ok".
            return new Response<>(new String(response.data, StandardCharsets.UTF_8));
        }

        @Override
        public void deliverResponse(String response) {
            heard.add(response);
        }
    }

    private CallerRequest request(int method, String url) {
        // NORMAL priority and null params; null params make getBody return null.
        return new CallerRequest(method, url, Request.Priority.NORMAL, null);
    }

    @Before
    public void setUp() {
        // Turned on before every test, because the finish test reads the markers that addMarker
        // and finish record into eventLog.
        VolleyLog.MarkerLog.ENABLED = true;
    }

    @Test
    public void cacheKeyNamesTheMethodUnlessGetOrDeprecated() {
        assertEquals("https://a.example/x", request(0, "https://a.example/x").getCacheKey());
        // Method 0 and method -1 both give the bare URL as the key.
        assertEquals("https://a.example/x", request(-1, "https://a.example/x").getCacheKey());
        CallerRequest post = request(1, "https://a.example/x");
        // Any other method, here 1, prefixes the key with the method number and a dash.
        assertEquals("1-https://a.example/x", post.getCacheKey());
        post.setOverrideUrl("https://b.example/y");
        // The key follows the override URL, not the URL given at construction.
        assertEquals("1-https://b.example/y", post.getCacheKey());
    }

    @Test
    public void bodyEncodesParamsAndIsNullWithoutThem() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2 &");
        CallerRequest request = new CallerRequest(1, "https://a.example", Request.Priority.NORMAL, params);
        // Pairs come out in map order, hence the LinkedHashMap. Every pair is followed by '&',
        // including the last. Values are form-encoded, so "2 &" becomes "2+%26".
        assertArrayEquals("a=1&b=2+%26&".getBytes(StandardCharsets.UTF_8), request.getBody());
        assertNull(request(1, "https://a.example").getBody());
        // Both null params and empty params give a null body.
        assertNull(new CallerRequest(1, "https://a.example", Request.Priority.NORMAL, Collections.emptyMap()).getBody());
    }

    @Test
    public void ordersByPriorityThenSequence() {
        CallerRequest low = new CallerRequest(0, "https://a.example", Request.Priority.LOW, null);
        CallerRequest normalLater = request(0, "https://a.example");
        CallerRequest normalFirst = request(0, "https://a.example");
        CallerRequest high = new CallerRequest(0, "https://a.example", Request.Priority.HIGH, null);
        low.setSequence(0);
        // Priority outranks sequence, so high goes first even though its sequence is the largest.
        // Within NORMAL, sequence 1 sorts before 2.
        high.setSequence(3);
        normalFirst.setSequence(1);
        normalLater.setSequence(2);
        List<Request<String>> queue = new ArrayList<>(Arrays.asList(low, normalLater, high, normalFirst));
        Collections.sort(queue);
        assertEquals(Arrays.asList(high, normalFirst, normalLater, low), queue);
        // compareRequests must give the same order as compareTo.
        queue.sort(Request::compareRequests);
        assertEquals(Arrays.asList(high, normalFirst, normalLater, low), queue);
    }

    @Test
    public void urlHashIsTheHostsHashOrZeroWithoutAHost() {
        CallerRequest request = request(0, "https://a.example/path?q=1");
        assertEquals("a.example".hashCode(), request.getUrlHash());
        request.setOverrideUrl("https://b.example/");
        // The hash still names a.example after the override, so it comes from the URL given at
        // construction.
        assertEquals("a.example".hashCode(), request.getUrlHash());
        assertEquals(0, Request.hashHost(""));
        assertEquals(0, Request.hashHost(null));
        // An empty string, null, or a URL without a host all hash to 0.
        assertEquals(0, Request.hashHost("/relative/path"));
    }

    @Test
    public void cancelStopsErrorDelivery() {
        CallerRequest request = request(0, "https://a.example");
        VolleyError first = new VolleyError("first");
        request.deliverError(first);
        request.cancel();
        // This error arrives after cancel and is dropped, so heard keeps only the first one.
        request.deliverError(new VolleyError("second"));
        assertTrue(request.isCanceled());
        assertEquals(List.of(first), heard);
    }

    @Test
    public void finishTellsTheQueueAndLogsMarkersOnTheMainThread() throws Exception {
        CallerRequest request = request(0, "https://a.example");
        request.setFinishedListener(new Request.RequestFinishedListener() {
            @Override
            public void onResponseReceived(Request<?> r, Response<?> response) {
                heard.add(response);
            }

            @Override
            public void onRequestFinished(Request<?> finished) {
                heard.add(finished);
            }
        });
        // The queue is set before finish, which reports the finished request to the listener.
        request.setRequestQueue(new RequestQueue());
        Response<String> response = request.parseNetworkResponse(new NetworkResponse(200, "ok".getBytes(StandardCharsets.UTF_8)));
        request.postResponse(response);
        request.addMarker("queued");
        request.finish("done");
        // heard holds exactly these two entries, in order: postResponse reached
        // onResponseReceived, finish reached onRequestFinished, and deliverResponse had added
        // nothing by then.
        assertEquals(List.of(response, request), heard);
        assertTrue(request.eventLog.finished);
        // Marker 0 is "queued" and marker 1 is finish's "done". Finish ran on the test thread,
        // which is the main thread here, so it logged at once.
        assertEquals(Thread.currentThread().getId(), request.eventLog.markers.get(1).thread);

        CallerRequest other = request(0, "https://a.example");
        Thread worker = new Thread(() -> other.finish("done"));
        worker.start();
        worker.join();
        // Finished on a worker thread, the marker logging is posted to the main Looper and stays
        // empty until that Looper idles.
        assertTrue(other.eventLog.markers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.eventLog.finished);
        assertEquals("done", other.eventLog.markers.get(0).name);
        // The recorded thread is the worker's, so the thread id is captured before the logging is
        // posted.
        assertEquals(worker.getId(), other.eventLog.markers.get(0).thread);
    }
}
