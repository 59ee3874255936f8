// Stand-in for Google Cloud Messaging: a plain stand-in for an outside service this machine
// can't reach. getInstance hands out one shared instance; register returns a new
// registration id on each call (a random UUID with a prefix) and never fails.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return "standin-" + UUID.randomUUID();
    }
}
