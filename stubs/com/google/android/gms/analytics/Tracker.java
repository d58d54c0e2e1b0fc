package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the analytics library's Tracker, which the library calls by reflection.
 * Keeps every hit sent through any tracker in SENT.
 */
public class Tracker {
    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> params) {
        SENT.add(params);
    }
}
