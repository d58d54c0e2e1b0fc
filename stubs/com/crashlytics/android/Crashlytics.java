package com.crashlytics.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the crash reporter's Crashlytics class, which the library calls by reflection.
 * Keeps every setString value in VALUES.
 */
public class Crashlytics {
    public static final Map<String, String> VALUES = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static void setString(String key, String value) {
        VALUES.put(key, value);
    }
}
