package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * Translates the connection indicators into the level and words the strip
 * shows.  Pure Java, off the screen.
 */
public class ConnectionPresenter {

    private final IndicatorStatusTable table;

    public ConnectionPresenter(IndicatorStatusTable table) {
        this.table = table;
    }

    /** The worst state across all indicators. */
    public IndicatorStatusTable.State level(long now) {
        return table.worst(now);
    }

    /** The word in the strip: what is failing, or {@code Connected}. */
    public String word(long now) {
        IndicatorStatusTable.Indicator failing = table.firstFailing(now);
        if (failing == null) {
            // Fixed English strings, not resources, so they keep the presenter free of Android.
            return "Connected";
        }
        IndicatorStatusTable.State state = table.getDisplayState(failing, now);
        // Example: a degraded Wi-Fi indicator gives "Wi-Fi weak", and a red cloud indicator gives
        // "Cloud down".
        return name(failing) + " " + suffix(failing, state);
    }

    /** The table's reason for the first failing indicator, or null when none fails. */
    public String detail(long now) {
        IndicatorStatusTable.Indicator failing = table.firstFailing(now);
        return failing == null ? null : table.getReason(failing, now);
    }

    private static String name(IndicatorStatusTable.Indicator indicator) {
        switch (indicator) {
            case WIFI:          return "Wi-Fi";
            case LOCAL_NETWORK: return "Local network";
            case INTERNET:      return "Internet";
            case CLOUD:         return "Cloud";
        }
        // Reached only by an indicator that is not one of the four named cases.
        return "Connection";
    }

    /** A degraded Wi-Fi link is "weak", other degraded links are "slow". */
    private static String suffix(IndicatorStatusTable.Indicator indicator,
                                 IndicatorStatusTable.State state) {
        if (state == IndicatorStatusTable.State.UNKNOWN) return "unknown";
        if (state == IndicatorStatusTable.State.YELLOW) {
            return indicator == IndicatorStatusTable.Indicator.WIFI ? "weak" : "slow";
        }
        // Any state other than UNKNOWN or YELLOW reads as down, since only failing indicators get
        // here.
        return "down";
    }
}
