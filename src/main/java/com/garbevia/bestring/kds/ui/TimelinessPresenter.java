package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;

/**
 * Whether an order is late, read against the order's own timings.
 *
 * <p>Two bars: an overall deadline (OVERDUE) and a limit on time spent in the
 * current status (LATE). A bar of zero or less is not checked.
 *
 * <p>No Android types, so the arithmetic is testable without a phone.
 */
public class TimelinessPresenter {

    /**
     * Declared from best to worst; worst() compares by ordinal, so reordering the constants
     * changes the result.
     */
    public enum Level { OK, LATE, OVERDUE }

    private TimelinessPresenter() {}

    /** One order's level; the overall deadline is checked before the per-status limit. */
    public static Level level(QueueOrder order, long nowMs) {
        OrderTimings bars = order.getTimings();
        int status = order.getFulfillmentStatus();

        int overall = bars.deadlineSecondsFor(status);
        // Seconds go to ms as long before comparing, e.g. 600 s becomes 600000 ms. The comparison
        // is strict, so exactly at the bar is not overdue.
        if (overall > 0 && order.elapsedMs(nowMs) > overall * 1000L) {
            return Level.OVERDUE;
        }
        int perStatus = bars.maxSecondsFor(status);
        // A LATE result only happens when the overall bar has not been passed.
        if (perStatus > 0 && order.inStateMs(nowMs) > perStatus * 1000L) {
            return Level.LATE;
        }
        return Level.OK;
    }

    /** The worst level among the given orders. */
    public static Level worst(Iterable<QueueOrder> orders, long nowMs) {
        // An empty collection yields OK.
        Level worst = Level.OK;
        for (QueueOrder order : orders) {
            Level level = level(order, nowMs);
            if (level.ordinal() > worst.ordinal()) worst = level;
        }
        return worst;
    }

    /** The longest any order not picked up has sat in its current state, in milliseconds. */
    public static long worstInStateMs(Iterable<QueueOrder> orders, long nowMs) {
        long worst = 0;
        for (QueueOrder order : orders) {
            // Picked-up orders are skipped. With none left, the result is 0.
            if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) continue;
            worst = Math.max(worst, order.inStateMs(nowMs));
        }
        return worst;
    }
}
