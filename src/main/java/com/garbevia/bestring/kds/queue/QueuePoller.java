package com.garbevia.bestring.kds.queue;

import java.io.IOException;
import java.util.List;

/**
 * Drives the customer-queue refresh: one fetch per cycle, every result through
 * the queue store.
 *
 * <p>Free of Android: the fetch is an interface, so the failure handling can be
 * exercised without a server or a device.
 */
public class QueuePoller {

    /** Fetches the current queue. */
    public interface QueueFetcher {
        /** @throws IOException on any network failure */
        List<QueueOrder> fetch() throws IOException;
    }

    /**
     * Told after every cycle, so the screen updates whether the read succeeded or
     * not.
     */
    public interface Listener {
        void onQueueChanged();
    }

    /** Time between polls. */
    public static final long POLL_INTERVAL_MS = 20_000L;

    private final QueueFetcher fetcher;
    private final QueueStore store;
    private final Listener listener;
    private int consecutiveFailures = 0;

    public QueuePoller(QueueFetcher fetcher, QueueStore store, Listener listener) {
        this.fetcher = fetcher;
        this.store = store;
        this.listener = listener;
    }

    /** Runs one cycle. @return true when fresh data arrived. */
    public boolean pollOnce(long now) {
        try {
            List<QueueOrder> orders = fetcher.fetch();
            store.onFetched(orders, now);
            consecutiveFailures = 0;
            // Notified on both paths, so the screen can show staleness after a failure as well.
            listener.onQueueChanged();
            return true;
        } catch (IOException unreachable) {
            consecutiveFailures++;
            // The store decides what to show on failure; the last orders are not cleared here.
            store.onFetchFailed();
            listener.onQueueChanged();
            return false;
        }
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    /** Two consecutive failures is "degraded". */
    public boolean isDegraded() {
        // One failure alone is tolerated; a single missed poll does not count as degraded.
        return consecutiveFailures >= 2;
    }
}
