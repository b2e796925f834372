package com.garbevia.bestring.kds.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.KdsLog;

/**
 * The display's day/night choice: automatic, day or night.
 *
 * <p>AppCompat's default night mode is the whole mechanism; the choice is kept
 * in shared preferences.
 */
public final class ThemeMode {

    public enum Mode { AUTOMATIC, DAY, NIGHT }

    /**
     * Changing either name leaves the old stored choice unread, so it falls back to automatic.
     */
    private static final String PREFS = "kds_display";
    private static final String KEY_MODE = "mode";

    private ThemeMode() {}

    /** The AppCompat night mode for a choice. */
    public static int delegateMode(Mode mode) {
        switch (mode) {
            case DAY: return AppCompatDelegate.MODE_NIGHT_NO;
            case NIGHT: return AppCompatDelegate.MODE_NIGHT_YES;
            case AUTOMATIC:
            default: return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /** Cycles automatic, day, night and back to automatic. */
    public static Mode next(Mode mode) {
        switch (mode) {
            case AUTOMATIC: return Mode.DAY;
            case DAY: return Mode.NIGHT;
            case NIGHT:
            default: return Mode.AUTOMATIC;
        }
    }

    /** The label shown for a choice. */
    public static int label(Mode mode) {
        switch (mode) {
            case DAY: return R.string.kds_display_day;
            case NIGHT: return R.string.kds_display_night;
            case AUTOMATIC:
            default: return R.string.kds_display_automatic;
        }
    }

    public static Mode get(Context context) {
        // A missing value defaults to AUTOMATIC; an unknown stored name is caught below and also
        // gives AUTOMATIC.
        String stored = prefs(context).getString(KEY_MODE, Mode.AUTOMATIC.name());
        try {
            return Mode.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return Mode.AUTOMATIC;
        }
    }

    /** Stores the choice first, then applies it. */
    public static void set(Context context, Mode mode) {
        // apply() writes asynchronously, but the mode is applied straight away from the argument,
        // not read back.
        prefs(context).edit().putString(KEY_MODE, mode.name()).apply();
        KdsLog.info("display", "theme set to " + mode.name().toLowerCase());
        apply(mode);
    }

    /** Applies the stored choice, or automatic when none is stored. */
    public static void applyStored(Context context) {
        apply(get(context));
    }

    private static void apply(Mode mode) {
        // Sets the default for the whole process; it is not scoped to one activity.
        AppCompatDelegate.setDefaultNightMode(delegateMode(mode));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
