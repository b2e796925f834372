package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import java.util.List;
import java.util.Locale;

/**
 * The queue screen's decisions, kept off the widgets: which orders to show, how late each one is and
 * why the queue is empty.
 */
public class QueuePresenter {

    /** An order's lateness, which colours its elapsed-time pill. */
    public enum Timeliness { NORMAL, WARN, ALERT }

    /** Why the queue is empty, for the empty state to say in words. */
    public enum EmptyReason {
        /** There are orders to show. */
        NOT_EMPTY,
        /** The connection state is red. */
        UNREACHABLE,
        /** The connection state is unknown. */
        UNKNOWN,
        /** The connection is degraded but not failing outright. */
        DEGRADED,
        /** No fetch has completed yet. */
        NEVER_FETCHED,
        /** The store's data is stale. */
        STALE,
        /** The data is fresh, the connection is fine and the queue is empty. */
        GENUINELY_EMPTY
    }

    private final QueueStore store;

    public QueuePresenter(QueueStore store) {
        this.store = store;
    }

    /** Orders to show: the store's queue. */
    public List<QueueOrder> visibleOrders() {
        return store.getOrders();
    }

    /** Why the queue has nothing to show, given the connection state. */
    public EmptyReason emptyReason(long nowMs, IndicatorStatusTable.State connection) {
        // Orders that are present win over any connection state.
        if (!store.getOrders().isEmpty()) return EmptyReason.NOT_EMPTY;
        // Connection problems are reported before freshness, so a red link reads as unreachable
        // even when nothing was ever fetched.
        switch (connection) {
            case RED:
                return EmptyReason.UNREACHABLE;
            case UNKNOWN:
                return EmptyReason.UNKNOWN;
            case YELLOW:
                return EmptyReason.DEGRADED;
            default:
                break;
        }
        // The connection reads fine: either no fetch has run yet, or the stored data is stale.
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) {
            return EmptyReason.NEVER_FETCHED;
        }
        if (store.isStale(nowMs)) {
            return EmptyReason.STALE;
        }
        return EmptyReason.GENUINELY_EMPTY;
    }

    /** How late an order is; drives the colour of its elapsed pill. */
    public Timeliness timeliness(QueueOrder order, long nowMs) {
        switch (TimelinessPresenter.level(order, nowMs)) {
            case OVERDUE:
                return Timeliness.ALERT;
            case LATE:
                return Timeliness.WARN;
            default:
                return Timeliness.NORMAL;
        }
    }

    /** The worst lateness across the queue. */
    public Timeliness worstTimeliness(long nowMs) {
        Timeliness worst = Timeliness.NORMAL;
        for (QueueOrder o : store.getOrders()) {
            Timeliness t = timeliness(o, nowMs);
            // ALERT is the worst band, so the scan can stop at the first one.
            if (t == Timeliness.ALERT) return Timeliness.ALERT;
            if (t == Timeliness.WARN) worst = Timeliness.WARN;
        }
        return worst;
    }

    /**
     * An elapsed duration: "&lt;1m" under a minute, "Nm" under an hour, "Hh MMm" over it. Seconds are
     * never shown.
     */
    public static String formatElapsed(long elapsedMs) {
        // Negative elapsed time, such as a placement time ahead of the clock, is clamped to zero
        // and shows "<1m".
        long minutes = Math.max(0, elapsedMs / 60_000L);
        if (minutes < 1) return "<1m";
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        long mins = minutes % 60;
        // Locale.US keeps the digits ASCII. For example, 125 minutes gives "2h 05m".
        return String.format(Locale.US, "%dh %02dm", hours, mins);
    }
}
