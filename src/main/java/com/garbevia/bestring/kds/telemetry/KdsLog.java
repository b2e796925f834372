package com.garbevia.bestring.kds.telemetry;

import android.util.Log;

/**
 * The app's logcat helper: a single tag and human-readable lines.
 */
public final class KdsLog {

    /**
     * All lines share this single tag, so one logcat filter catches the whole app.
     */
    public static final String TAG = "KDS";

    private KdsLog() {}

    /** A single readable line with no throwable. */
    public static void info(String where, String what) {
        Log.i(TAG, where + ": " + what);
    }

    /** A non-fatal failure, with the throwable behind it. */
    public static void warn(String where, String what, Throwable cause) {
        Log.w(TAG, where + ": " + what, cause);
    }

    /** Same, for an event with no exception behind it. */
    public static void warn(String where, String what) {
        Log.w(TAG, where + ": " + what);
    }

    /** One HTTP call and the status code it returned. */
    public static void http(String where, String method, String path, int status) {
        Log.i(TAG, where + ": " + method + " " + path + " -> " + status);
    }
}
