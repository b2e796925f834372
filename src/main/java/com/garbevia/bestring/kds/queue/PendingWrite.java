package com.garbevia.bestring.kds.queue;

/**
 * A local state change that could not be delivered at the moment it happened and
 * is waiting for the network.
 */
public class PendingWrite {

    /**
     * After this many attempts the write is written off rather than retried forever.
     */
    public static final int MAX_ATTEMPTS = 15;

    private final String orderId;
    private final int toStatus;
    private final long userId;
    private final long queuedAtMs;
    private int attempts;

    public PendingWrite(String orderId, int toStatus, long userId, long queuedAtMs) {
        this.orderId = orderId;
        this.toStatus = toStatus;
        this.userId = userId;
        this.queuedAtMs = queuedAtMs;
        // Counting starts at zero, so shouldRetry() allows MAX_ATTEMPTS (15) recorded attempts
        // before it turns false.
        this.attempts = 0;
    }

    public String getOrderId() { return orderId; }
    public int getToStatus() { return toStatus; }
    public long getUserId() { return userId; }
    public long getQueuedAtMs() { return queuedAtMs; }
    public int getAttempts() { return attempts; }

    /** Counts one more attempt. */
    public void recordAttempt() { this.attempts++; }

    /** True while the attempt budget is not yet spent. */
    public boolean shouldRetry() { return attempts < MAX_ATTEMPTS; }
}
