// Stand-in for Google Analytics v3's tracker: a plain stand-in for an outside service this
// machine can't reach. set() keeps a field on the tracker; send() merges the kept fields
// with the hit, logs it (android.util.Log) and keeps it in a list a test can read. Nothing
// leaves the machine.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<>();
    private final Map<String, String> fields = new HashMap<>();

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged;
        synchronized (this) {
            merged = new HashMap<>(fields);
        }
        merged.putAll(hit);
        HITS.add(merged);
        Log.i("Analytics", "hit " + merged);
    }

    /** The hits sent so far by any tracker, oldest first (for tests). */
    public static List<Map<String, String>> sentHits() {
        return HITS;
    }
}
