// Stand-in for Google Analytics v3's field names: a plain stand-in for an outside service
// this machine can't reach. Only the field the app uses.
package com.google.analytics.tracking.android;

public final class Fields {
    public static final String SCREEN_NAME = "screenName";

    private Fields() {
    }
}
