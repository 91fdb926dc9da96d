// Stand-in for Google Play services analytics Tracker (not served): records every sent hit in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final List<Map<String, String>> SENT_HITS = new ArrayList<>();

    private final Map<String, String> params = new HashMap<>();
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;
    private long sessionTimeout;
    private double sampleRate = 100.0;

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /** Hits sent by any Tracker since start (or the last clear), oldest first; each carries "&cd" when a screen name was set. */
    public static List<Map<String, String>> sentHits() {
        synchronized (SENT_HITS) {
            return Collections.unmodifiableList(new ArrayList<>(SENT_HITS));
        }
    }

    public static void clearSentHits() {
        synchronized (SENT_HITS) {
            SENT_HITS.clear();
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(params);
        if (hit != null) {
            copy.putAll(hit);
        }
        synchronized (SENT_HITS) {
            SENT_HITS.add(Collections.unmodifiableMap(copy));
        }
    }

    private void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }
}
