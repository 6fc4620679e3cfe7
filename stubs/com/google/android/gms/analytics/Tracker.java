/*
 * Stand-in for Google Play services' analytics Tracker (Google Play services is a host program
 * that this machine lacks). Each sent hit is kept, merged with the tracker's own fields (tracking
 * id and screen name) as the host merges them, where a test can read it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        if (screenName == null) {
            fields.remove("&cd");
        } else {
            fields.put("&cd", screenName);
        }
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
    }
}
