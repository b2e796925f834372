package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * Decides everything the Help sheet puts in front of the clerk, from data
 * the tablet already holds — the Andon, the order queue, the station state.
 *
 * It answers from the *displayed* state of each link, which is what the
 * clerk is actually being shown.
 */
public class HelpPresenter {

    /** The single thing the clerk is most likely asking about. */
    public enum Issue {
        LINK_DOWN,
        LINK_NOT_REPORTING,
        LINK_DEGRADED,
        STATION_CLOSED,
        ORDERS_RUNNING_LONG,
        NO_NEW_ORDERS,
        NOTHING_DETECTED
    }

    /** What was found — the link behind a connection issue is carried along. */
    public static final class Detected {
        public final Issue issue;

        /** Non-null for the three connection issues. */
        public final IndicatorStatusTable.Indicator link;

        /**
         * link is null for every issue except LINK_DOWN, LINK_NOT_REPORTING and LINK_DEGRADED.
         */
        Detected(Issue issue, IndicatorStatusTable.Indicator link) {
            this.issue = issue;
            this.link = link;
        }
    }

    private HelpPresenter() {
    }

    /**
     * Checks run from the most to the least severe issue, and the first
     * match is the one reported.
     */
    public static Detected detect(IndicatorStatusTable table, long nowMs,
            boolean stationOpen, TimelinessPresenter.Level worstTimeliness,
            boolean noRecentArrival) {
        // RED is checked before UNKNOWN, and UNKNOWN before YELLOW, so a down link outranks a
        // silent one and a silent one outranks a slow one. Within one state, the earliest
        // indicator in enum order is the one reported.
        IndicatorStatusTable.Indicator red = first(table, nowMs,
                IndicatorStatusTable.State.RED);
        if (red != null) {
            return new Detected(Issue.LINK_DOWN, red);
        }
        IndicatorStatusTable.Indicator unknown = first(table, nowMs,
                IndicatorStatusTable.State.UNKNOWN);
        if (unknown != null) {
            return new Detected(Issue.LINK_NOT_REPORTING, unknown);
        }
        IndicatorStatusTable.Indicator yellow = first(table, nowMs,
                IndicatorStatusTable.State.YELLOW);
        if (yellow != null) {
            return new Detected(Issue.LINK_DEGRADED, yellow);
        }
        // A closed station is reported only when no link shows red, unknown or yellow, so a link
        // problem takes priority.
        if (!stationOpen) {
            return new Detected(Issue.STATION_CLOSED, null);
        }
        // Every link is green from here on.
        if (worstTimeliness == TimelinessPresenter.Level.OVERDUE) {
            return new Detected(Issue.ORDERS_RUNNING_LONG, null);
        }
        // An overdue order outranks a quiet queue, so NO_NEW_ORDERS is reported only when nothing
        // is overdue.
        if (noRecentArrival) {
            return new Detected(Issue.NO_NEW_ORDERS, null);
        }
        return new Detected(Issue.NOTHING_DETECTED, null);
    }

    /**
     * Whether the request will be held on the tablet rather than sent right
     * away: true when any link is shown as down or not reporting.
     */
    public static boolean willBeHeldLocally(IndicatorStatusTable table,
            long nowMs) {
        // These are the same two checks that yield LINK_DOWN and LINK_NOT_REPORTING in detect.
        // With the same table and time, this is true exactly when detect would report one of those
        // two issues.
        return first(table, nowMs, IndicatorStatusTable.State.RED) != null
            || first(table, nowMs, IndicatorStatusTable.State.UNKNOWN) != null;
    }

    /**
     * Walks the indicators in declaration order and returns the first whose display state equals
     * state, or null when none does.
     */
    private static IndicatorStatusTable.Indicator first(
            IndicatorStatusTable table, long nowMs,
            IndicatorStatusTable.State state) {
        for (IndicatorStatusTable.Indicator i
                : IndicatorStatusTable.Indicator.values()) {
            if (table.getDisplayState(i, nowMs) == state) {
                return i;
            }
        }
        return null;
    }
}
