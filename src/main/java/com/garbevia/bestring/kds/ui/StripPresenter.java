package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The priority strip: one verdict each for connection, order flow and
 * timeliness, and the worst of the three.
 *
 * <p>No Android types, so the verdicts are testable without a phone.
 */
public class StripPresenter {

    /**
     * Unused by the verdicts here. Minutes.
     */
    public static final int OLDEST_WARN_MINUTES = 8;

    public static final int OLDEST_STOP_MINUTES = 15;

    /** At or past this many minutes since the last arrival, an open station reads WARN. */
    public static final int FLOW_WARN_MINUTES = 8;

    private final IndicatorStatusTable table;
    private final Facts facts;

    public StripPresenter(IndicatorStatusTable table, Facts facts) {
        this.table = table;
        this.facts = facts;
    }

    /** The facts the strip reads, supplied by the app. */
    public interface Facts {
        boolean isStationOpen();

        int openOrderCount();

        int minutesSinceLastArrival();

        long oldestOpenMs();

        /** The worst timeliness level among open orders. */
        TimelinessPresenter.Level worstTimeliness();
    }

    /** The lanes of the strip. */
    public enum AreaName { CONNECTION, ORDER_FLOW, TIMELINESS }

    /** One lane of the strip and its verdict. */
    public static final class Area {
        public final AreaName name;
        public final AndonLevel level;

        Area(AreaName name, AndonLevel level) {
            this.name = name;
            this.level = level;
        }
    }

    /**
     * A closed station reads STOP while orders are still open and OFF otherwise.
     * An open station reads UNKNOWN when the connection is unusable, WARN when
     * nothing has arrived for {@link #FLOW_WARN_MINUTES}, and OK otherwise.
     */
    public AndonLevel flowLevel(long nowMs) {
        // A closed station with orders still open reads STOP, e.g. closed with 2 open. Closed with
        // 0 open reads OFF.
        if (!facts.isStationOpen()) {
            return facts.openOrderCount() > 0 ? AndonLevel.STOP : AndonLevel.OFF;
        }
        // arrivals can only be judged over a usable connection
        if (!connectionUsable(nowMs)) return AndonLevel.UNKNOWN;
        // Inclusive: exactly 8 minutes since the last arrival already reads WARN.
        return facts.minutesSinceLastArrival() >= FLOW_WARN_MINUTES
                ? AndonLevel.WARN : AndonLevel.OK;
    }

    /** The most overdue open order decides the lane; nothing open is nothing to be late on. */
    public AndonLevel timelinessLevel(long nowMs) {
        // Checked first, so worstTimeliness is never consulted when nothing is open.
        if (facts.openOrderCount() == 0) return AndonLevel.OK;
        switch (facts.worstTimeliness()) {
            case OVERDUE: return AndonLevel.STOP;
            case LATE: return AndonLevel.WARN;
            case OK:
            // OK and any other level both read as OK.
            default: return AndonLevel.OK;
        }
    }

    public AndonLevel connectionLevel(long nowMs) {
        return AndonLevel.of(table.worst(nowMs));
    }

    /** The lane with the worst reading. */
    public Area worstArea(long nowMs) {
        // Ties go to the lane checked first
        Area worst = new Area(AreaName.CONNECTION, connectionLevel(nowMs));
        Area flow = new Area(AreaName.ORDER_FLOW, flowLevel(nowMs));
        Area time = new Area(AreaName.TIMELINESS, timelinessLevel(nowMs));
        if (flow.level.worseThan(worst.level)) worst = flow;
        if (time.level.worseThan(worst.level)) worst = time;
        return worst;
    }

    /** The connection is unusable when its worst state is RED or UNKNOWN. */
    private boolean connectionUsable(long nowMs) {
        // Asked again here, separately from connectionLevel, with the same nowMs.
        IndicatorStatusTable.State worst = table.worst(nowMs);
        return worst != IndicatorStatusTable.State.RED
                && worst != IndicatorStatusTable.State.UNKNOWN;
    }
}
