package com.garbevia.bestring.kds.ui;

import android.content.Context;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

/**
 * The plain-language wording for what is happening, written once so the strip
 * and the sheets say the same thing.
 */
public final class AndonWords {

    private AndonWords() {}

    /** The Order Flow reading for the given level. */
    public static String flow(Context context, QueueStore store, AndonLevel flow, long now) {
        switch (flow) {
            case OFF:
                return context.getString(R.string.kds_flow_closed);
            case STOP:
                // Closed with orders still open, so count them.
                return context.getString(R.string.kds_flow_closed_open, store.getOrders().size());
            case UNKNOWN:
                return context.getString(R.string.kds_flow_unknown);
            case WARN:
                // Open and quiet: minutes since the newest order came in.
                return context.getString(R.string.kds_flow_none_for, minutesSinceLastArrival(store, now));
            case OK:
            default:
                return context.getString(R.string.kds_flow_arriving);
        }
    }

    /** The Timeliness reading: nothing open, or the age of the oldest open order. */
    public static String timeliness(Context context, QueueStore store, long now) {
        if (store.getOrders().isEmpty()) {
            return context.getString(R.string.kds_time_nothing);
        }
        return context.getString(
                R.string.kds_time_oldest, QueuePresenter.formatElapsed(oldestOpenMs(store, now)));
    }

    /** The age of the oldest open order, or 0 when there is none. */
    public static long oldestOpenMs(QueueStore store, long nowMs) {
        long oldest = 0;
        for (QueueOrder order : store.getOrders()) {
            // Largest elapsed time wins; with no orders the loop never runs and 0 is returned.
            oldest = Math.max(oldest, order.elapsedMs(nowMs));
        }
        return oldest;
    }

    /**
     * How many whole minutes since the newest open order came in, or 0 when
     * there are no open orders.
     */
    public static int minutesSinceLastArrival(QueueStore store, long nowMs) {
        // MAX_VALUE marks "no order seen"; the smallest elapsed time is the newest arrival.
        long newest = Long.MAX_VALUE;
        for (QueueOrder order : store.getOrders()) {
            newest = Math.min(newest, order.elapsedMs(nowMs));
        }
        // Integer division floors: 179,999 ms gives 2 minutes, 59,999 ms gives 0.
        return newest == Long.MAX_VALUE ? 0 : (int) (newest / 60_000);
    }
}
