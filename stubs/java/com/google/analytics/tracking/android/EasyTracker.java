// Stand-in for Google Analytics v3's EasyTracker: a plain stand-in for an outside service
// this machine can't reach. getInstance hands out one shared Tracker for the whole process.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }
}
