/*
 * Keeps pending writes in an ArrayDeque with every method synchronized on the instance: enqueue
 * appends at the tail, while removal and attempt counting touch only the head, so order stays
 * FIFO.
 */
package com.garbevia.bestring.kds.queue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An in-memory {@link OutboxStore}. It does not survive process death.
 */
public class InMemoryOutboxStore implements OutboxStore {

    private final Deque<PendingWrite> queue = new ArrayDeque<>();

    @Override
    public synchronized void enqueue(PendingWrite write) {
        queue.addLast(write);
    }

    @Override
    public synchronized List<PendingWrite> peekAll() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(queue);
    }

    @Override
    public synchronized void removeFirst() {
        // pollFirst makes this a no-op when the queue is empty.
        queue.pollFirst();
    }

    @Override
    public synchronized void recordAttemptOnFirst() {
        PendingWrite first = queue.peekFirst();
        if (first != null) {
            first.recordAttempt();
        }
    }

    @Override
    public synchronized int size() {
        return queue.size();
    }
}
