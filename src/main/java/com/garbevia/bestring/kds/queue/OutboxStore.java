package com.garbevia.bestring.kds.queue;

import java.util.List;

/**
 * Persistence for queued writes, kept FIFO.
 *
 * <p>Implementations must be safe under concurrent access: writes are enqueued
 * and drained from different threads.
 */
public interface OutboxStore {

    /** Appends a write behind everything already pending. */
    void enqueue(PendingWrite write);

    /** A snapshot of the pending writes, oldest first. Never null. */
    List<PendingWrite> peekAll();

    /** Drops the oldest pending write after it has been delivered (or abandoned). */
    void removeFirst();

    /** Counts one more attempt against the oldest pending write. */
    void recordAttemptOnFirst();

    /** The number of pending writes. */
    int size();
}
