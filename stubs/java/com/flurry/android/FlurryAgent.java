// Stand-in for the Flurry analytics agent: a plain stand-in for an outside service this
// machine can't reach. Only the members the app calls. It sends nothing; when logging is
// enabled it writes what it is given to android.util.Log, and it keeps every event it gets
// in a list a test can read.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    private static volatile boolean logEnabled;

    private FlurryAgent() {
    }

    public static void setVersionName(String versionName) {
        log("setVersionName " + versionName);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void logEvent(String event) {
        EVENTS.add(event);
        log("logEvent " + event);
    }

    /** Kept in the list as "event {name=value, ...}". */
    public static void logEvent(String event, Map<String, String> parameters) {
        EVENTS.add(event + " " + parameters);
        log("logEvent " + event + " " + parameters);
    }

    /** The events logged so far, oldest first (for tests). */
    public static List<String> loggedEvents() {
        return EVENTS;
    }

    private static void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }
}
