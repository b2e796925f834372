package com.garbevia.bestring.kds.queue;

/**
 * One periodic cycle: read the queue, drain the outbox, and read again when the
 * drain delivered anything.
 */
public class PollCycle {

    /** The slice of the outbox the cycle depends on -- no concrete store, no concrete flusher. */
    public interface Outbox {
        int pendingCount();
        void flush();
    }

    private final QueuePoller poller;
    private final Outbox outbox;
    private final Runnable onNetworkConfirmed;

    /**
     * @param onNetworkConfirmed run after a successful queue read has shown the
     *     network is up. Null is permitted for callers that have nothing to run.
     */
    public PollCycle(QueuePoller poller, Outbox outbox, Runnable onNetworkConfirmed) {
        this.poller = poller;
        this.outbox = outbox;
        this.onNetworkConfirmed = onNetworkConfirmed;
    }

    public boolean runOnce(long now) {
        // A failed read skips the drain: the network is presumed down, so writes stay queued.
        if (!poller.pollOnce(now)) {
            return false;
        }
        // Runs before the drain, on every successful read.
        if (onNetworkConfirmed != null) {
            onNetworkConfirmed.run();
        }
        int before = outbox.pendingCount();
        if (before == 0) return true;

        outbox.flush();
        // Something was delivered, so the read just taken may already be out of date.
        if (outbox.pendingCount() < before) {
            // The result is ignored; the cycle already counted as a success from the first read.
            poller.pollOnce(now);
        }
        return true;
    }
}
