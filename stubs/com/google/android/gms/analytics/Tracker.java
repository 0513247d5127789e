// Stand-in for Google Play services' analytics Tracker: send() logs each hit, as it would be
// sent, with the tracking id and the screen name set on the tracker.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("trackingId", trackingId);
        hit.put("screenName", screenName);
        hit.putAll(params);
        // Only logs the hit, while the Play services tracker dispatches hits to Google Analytics.
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
