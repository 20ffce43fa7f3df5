/*
 * Collects timed markers for one request and, on finish, writes them to the debug log under the
 * Volley tag. Markers can be added until finish sets the finished flag; after that add throws, so
 * finish must be the last call on a MarkerLog. ENABLED is read once at class load, so later
 * changes to the log level do not affect it.
 */
package com.sigmob.volley;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Volley的日志
 */
public class VolleyLog {
    public static final String TAG = "Volley";

    /**
     * 一个请求的事件标记日志，finish时按耗时输出
     */
    public static class MarkerLog {
        /**
         * 是否记录请求的事件标记，默认随TAG的VERBOSE日志级别
         */
        public static boolean ENABLED = Log.isLoggable(TAG, Log.VERBOSE);

        public static class Marker {
            public final String name;
            public final long thread;
            public final long time;

            public Marker(String name, long thread, long time) {
                this.name = name;
                this.thread = thread;
                this.time = time;
            }
        }

        public final List<Marker> markers = new ArrayList<Marker>();
        public boolean finished = false;

        public synchronized void add(String name, long threadId) {
            if (finished) {
                throw new IllegalStateException("Marker added to finished log");
            }
            // Uses elapsedRealtime, so wall-clock changes do not distort the intervals.
            markers.add(new Marker(name, threadId, SystemClock.elapsedRealtime()));
        }

        /**
         * 结束日志，输出总耗时和每个标记距上一个标记的耗时
         */
        public synchronized void finish(String header) {
            finished = true;
            if (markers.isEmpty()) {
                return;
            }
            long prevTime = markers.get(0).time;
            // The header shows the span from the first marker to the last, e.g. markers at 100,
            // 130 and 180 ms print 80 ms; the lines after it show each marker's gap from the
            // previous one: +0, +30 and +50.
            Log.d(TAG, String.format("(%-4d ms) %s", markers.get(markers.size() - 1).time - prevTime, header));
            for (Marker marker : markers) {
                Log.d(TAG, String.format("(+%-4d) [%2d] %s", marker.time - prevTime, marker.thread, marker.name));
                prevTime = marker.time;
            }
        }
    }
}
