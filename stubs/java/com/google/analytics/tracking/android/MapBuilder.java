// Stand-in for Google Analytics v3's hit builder: a plain stand-in for an outside service
// this machine can't reach. Each factory starts a hit with its "hitType" and the given
// fields (null values are left out); build() returns the hit as a map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    private MapBuilder(String hitType) {
        map.put("hitType", hitType);
    }

    private MapBuilder put(String key, Object value) {
        if (value != null) map.put(key, String.valueOf(value));
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event").put("eventCategory", category).put("eventAction", action)
                .put("eventLabel", label).put("eventValue", value);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception").put("exDescription", description).put("exFatal", fatal);
    }

    public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
        return new MapBuilder("timing").put("timingCategory", category).put("timingValue", intervalMillis)
                .put("timingVar", name).put("timingLabel", label);
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
