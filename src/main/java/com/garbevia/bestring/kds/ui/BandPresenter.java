package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * Decides which connection band the queue screen shows, and where its escape
 * hatch goes.
 */
public class BandPresenter {

    /**
     * One shared result for "no band", so its link is null and its guidance is NONE.
     */
    private static final Result NOTHING = new Result(Band.NONE, null, Guidance.NONE);

    /** What the escape hatch does when tapped, per failing layer and severity. */
    public enum Guidance {
        WIFI_WARN,
        WIFI_STOP,
        LOCAL_WARN,
        LOCAL_STOP,
        INTERNET_WARN,
        INTERNET_STOP,
        CLOUD_WARN,
        CLOUD_STOP,
        /** The state of the failing connection is not known. */
        UNKNOWN,
        /** No band is shown. */
        NONE
    }

    /**
     * The band, and the indicator it is about.
     *
     * <p>{@code link} is null when {@code band} is {@link Band#NONE}, and
     * {@code guidance} is {@link Guidance#NONE} in the same case.
     */
    public static final class Result {
        public final Band band;
        public final IndicatorStatusTable.Indicator link;
        public final Guidance guidance;

        Result(Band band, IndicatorStatusTable.Indicator link, Guidance guidance) {
            this.band = band;
            this.link = link;
            this.guidance = guidance;
        }
    }

    /** The band the queue screen should be showing. */
    public enum Band {
        /** The station is closed with orders still open. */
        CLOSED_WITH_OPEN_ORDERS,
        /** A connection is down. */
        CONNECTION_DOWN,
        /** We do not know that it is up. */
        CONNECTION_UNKNOWN,
        /** Closed with nothing to do. */
        CLOSED_EMPTY,
        /** Connectivity is degraded. */
        CONNECTION_SLOW,
        /** Nothing to show. */
        NONE
    }

    private final IndicatorStatusTable table;

    public BandPresenter(IndicatorStatusTable table) {
        this.table = table;
    }

    /** Resolve the connection band from the first failing indicator. */
    public Result band(long now) {
        // Only the first failing indicator decides the band; later failures are not reported.
        IndicatorStatusTable.Indicator link = table.firstFailing(now);
        if (link == null) {
            return NOTHING;
        }

        switch (table.getDisplayState(link, now)) {
            case RED:
                return new Result(Band.CONNECTION_DOWN, link, stopGuidance(link));
            case UNKNOWN:
                return new Result(Band.CONNECTION_UNKNOWN, link, Guidance.UNKNOWN);
            case YELLOW:
                return new Result(Band.CONNECTION_SLOW, link, warnGuidance(link));
            // A failing indicator whose display state is GREEN or another state gets no band.
            default:
                return NOTHING;
        }
    }

    /** Where the escape hatch goes when the given layer is down. */
    private static Guidance stopGuidance(IndicatorStatusTable.Indicator link) {
        switch (link) {
            case WIFI:          return Guidance.WIFI_STOP;
            case LOCAL_NETWORK: return Guidance.LOCAL_STOP;
            case INTERNET:      return Guidance.INTERNET_STOP;
            // Every indicator other than the three named ones is treated as the cloud layer.
            default:            return Guidance.CLOUD_STOP;
        }
    }

    private static Guidance warnGuidance(IndicatorStatusTable.Indicator link) {
        switch (link) {
            case WIFI:          return Guidance.WIFI_WARN;
            case LOCAL_NETWORK: return Guidance.LOCAL_WARN;
            case INTERNET:      return Guidance.INTERNET_WARN;
            // The same mapping as stopGuidance, giving the WARN variants.
            default:            return Guidance.CLOUD_WARN;
        }
    }

    /** Convenience for callers that only want the colour. */
    public IndicatorStatusTable.State worst(long now) {
        // Reads the table directly and ignores which indicator fails first.
        return table.worst(now);
    }
}
