/*
 * STAND-IN for the Firebase Crashlytics library, which no registry reachable here serves. It keeps
 * the crash identity and custom keys the app sets and writes each to the log; it reports nothing
 * anywhere. Only the members the app calls are here.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "CrashlyticsStandIn";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new LinkedHashMap<>();
    private volatile String userId;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user " + identifier);
    }

    public void setCustomKey(String key, String value) {
        put(key, value);
    }

    public void setCustomKey(String key, int value) {
        put(key, value);
    }

    private synchronized void put(String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }
}
