package com.garbevia.bestring.kds.queue;

/**
 * Per-order timings: the dwell thresholds for whatever state the order is in,
 * and the deadline the aging/escalation thresholds are read against.
 */
public class OrderTimings {

    // Client fallbacks, used when an order carries no timings of its own.
    public static final OrderTimings DEFAULT =
            new OrderTimings(300, 0, 300, 900);

    private final int newToStartMaxSeconds;
    private final int startToReadyMinSeconds;
    private final int startToReadyMaxSeconds;
    private final int readyToPickupMaxSeconds;

    public OrderTimings(int newToStartMaxSeconds, int startToReadyMinSeconds,
                        int startToReadyMaxSeconds, int readyToPickupMaxSeconds) {
        this.newToStartMaxSeconds = newToStartMaxSeconds;
        this.startToReadyMinSeconds = startToReadyMinSeconds;
        this.startToReadyMaxSeconds = startToReadyMaxSeconds;
        this.readyToPickupMaxSeconds = readyToPickupMaxSeconds;
    }

    public int getNewToStartMaxSeconds() { return newToStartMaxSeconds; }
    public int getStartToReadyMinSeconds() { return startToReadyMinSeconds; }
    public int getStartToReadyMaxSeconds() { return startToReadyMaxSeconds; }
    public int getReadyToPickupMaxSeconds() { return readyToPickupMaxSeconds; }

    /** The dwell threshold for whatever status-window {@code state} is currently in. */
    public int maxSecondsFor(int state) {
        switch (state) {
            case QueueOrder.PLACED:           return newToStartMaxSeconds;
            case QueueOrder.PREPARING:        return startToReadyMaxSeconds;
            case QueueOrder.READY_FOR_PICKUP: return readyToPickupMaxSeconds;
            // 0 means no dwell threshold for any unknown or terminal state.
            default:                      return 0; // PICKED_UP is terminal
        }
    }

    /**
     * Abandoned-order deadline measured from {@code placedAtMs}: the time to be
     * ready, plus the pickup window once the order is ready. PICKED_UP returns 0.
     */
    public int deadlineSecondsFor(int state) {
        if (state == QueueOrder.PICKED_UP) return 0;
        // The start-to-ready maximum is counted even for PLACED, so the deadline covers getting
        // the order ready. With DEFAULT: 300 + 300 = 600 s.
        int total = newToStartMaxSeconds + startToReadyMaxSeconds;
        // Once ready, the pickup window is added too; with DEFAULT, 600 + 900 = 1500 s from
        // placement.
        if (state == QueueOrder.READY_FOR_PICKUP) total += readyToPickupMaxSeconds;
        return total;
    }
}
