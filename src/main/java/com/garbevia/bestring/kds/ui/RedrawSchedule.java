package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

/**
 * When the kitchen screen must next be drawn.
 *
 * <p>Computes the next moment the display could change on the clock alone — a ticket's elapsed minute
 * ticking over, a ticket crossing one of its timing limits, the Indicator table going stale, or the
 * fetched queue aging past its limits — as a pure function of the queue, the Indicator table and the
 * clock.
 */
public final class RedrawSchedule {

    /** The longest the screen ever sleeps between redraws. */
    public static final long MAX_SLEEP_MS = 60_000L;

    /** The shortest sleep, so a moment already at hand collapses to "redraw now" without spinning. */
    public static final long MIN_SLEEP_MS = 100L;

    private RedrawSchedule() {}

    /**
     * Milliseconds until the next moment a redraw can first show something different.
     *
     * @param store   the queue; its orders are scanned and its age checked
     * @param table   the Indicator table, asked when it next goes stale
     * @param nowMs   the current clock
     * @return        how long to sleep before redrawing; always within {@code [MIN_SLEEP_MS, MAX_SLEEP_MS]}
     */
    public static long sleepMs(QueueStore store, IndicatorStatusTable table, long nowMs) {
        long next = nextChangeAtMs(store, table, nowMs);
        // When nothing is known to change, the screen still wakes at the longest sleep.
        if (next == Long.MAX_VALUE) {
            return MAX_SLEEP_MS;
        }
        // Clamped into [100, 60000] ms. A change 30 ms away still waits 100 ms; one 5 minutes away
        // waits 60 s.
        return Math.max(MIN_SLEEP_MS, Math.min(MAX_SLEEP_MS, next - nowMs));
    }

    /**
     * The next instant at which anything on the screen can show a different value, or
     * {@link Long#MAX_VALUE} when nothing is known to change.
     *
     * <p>Considered:
     * <ul>
     *   <li>each ticket's next whole minute on the elapsed pill;</li>
     *   <li>each ticket's deadline and per-state time budget being passed;</li>
     *   <li>the Indicator table's next stale moment;</li>
     *   <li>the fetched queue passing its soft and hard TTLs, when it has an age.</li>
     * </ul>
     */
    public static long nextChangeAtMs(QueueStore store, IndicatorStatusTable table, long nowMs) {
        long next = Long.MAX_VALUE;

        for (QueueOrder order : store.getOrders()) {
            next = Math.min(next, nextMinuteBoundaryMs(order, nowMs));
            next = Math.min(next, nextBandCrossingMs(order, nowMs));
        }

        next = Math.min(next, table.nextStaleAtMs(nowMs));

        long ageMs = store.getAgeMs(nowMs);
        // getAgeMs returns a negative value when there has been no fetch; in that case both TTL
        // moments are skipped.
        if (ageMs >= 0L) {
            // A negative age means there is no fetch to measure from.
            long fetchedAtMs = nowMs - ageMs;
            next = Math.min(next, after(fetchedAtMs + Timing.FETCH_TTL_MS, nowMs));
            // One ms past the hard TTL, so the redraw lands after a check that uses "greater than"
            // has flipped.
            next = Math.min(next, after(fetchedAtMs + Timing.HARD_TTL_MS + 1, nowMs));
        }

        return next;
    }

    /**
     * The next whole elapsed minute a single ticket reaches: its age label holds for a full minute and
     * then ticks, so the next change is the next minute boundary after now.
     */
    static long nextMinuteBoundaryMs(QueueOrder order, long nowMs) {
        long ageMs = order.elapsedMs(nowMs);
        // Example: an age of 125,000 ms gives 2 whole minutes, so the next boundary is 180,000 ms
        // after placement.
        long nextMinutes = (ageMs / Timing.MS_PER_MINUTE + 1) * Timing.MS_PER_MINUTE;
        return after(order.getPlacedAtMs() + nextMinutes, nowMs);
    }

    /**
     * The next moment this ticket passes its deadline (counted from placement) or its time budget for
     * the current status (counted from entering it).
     */
    static long nextBandCrossingMs(QueueOrder order, long nowMs) {
        OrderTimings timings = order.getTimings();
        int status = order.getFulfillmentStatus();
        long next = Long.MAX_VALUE;

        int deadlineSecs = timings.deadlineSecondsFor(status);
        if (deadlineSecs > 0) {
            // The deadline is counted from placement. One ms is added so the crossing is already
            // past when the redraw runs; a limit of zero or less means no limit.
            next = Math.min(next, after(order.getPlacedAtMs() + deadlineSecs * 1000L + 1, nowMs));
        }

        int maxTimeSecs = timings.maxSecondsFor(status);
        if (maxTimeSecs > 0) {
            // The time budget is counted from entering the current status, not from placement.
            next = Math.min(next, after(order.getStateSinceMs() + maxTimeSecs * 1000L + 1, nowMs));
        }

        return next;
    }

    private static long after(long instantMs, long nowMs) {
        // Past or present instants count as "no future change" rather than making the screen
        // redraw at once, over and over.
        return instantMs > nowMs ? instantMs : Long.MAX_VALUE;
    }

    /** Timing constants used by the schedule. */
    private static final class Timing {
        private Timing() {}

        static final long MS_PER_MINUTE = 60_000L;

        /** Soft TTL of the fetched queue. */
        static final long FETCH_TTL_MS = 20_000L;

        /** Hard TTL of the fetched queue. */
        static final long HARD_TTL_MS = 180_000L;
    }
}
