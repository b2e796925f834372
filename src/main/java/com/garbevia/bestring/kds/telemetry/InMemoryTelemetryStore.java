/*
 * Buffers events in arrival order, with ids from a counter that starts at 1 and never resets.
 * append evicts from the head once over capacity, peek copies from the head and deleteUpTo trims
 * the head by id; every method locks the instance.
 */
package com.garbevia.bestring.kds.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Bounded in-memory store: the oldest events are evicted once capacity is
 * exceeded, and the contents are lost with the process.
 */
public class InMemoryTelemetryStore implements TelemetryStore {
    private final Deque<TelemetryEvent> rows = new ArrayDeque<>();
    private final int capacity;
    private long nextId = 1L;

    public InMemoryTelemetryStore(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized int append(EventAction action, long occurredAtMs, String detailJson) {
        rows.addLast(new TelemetryEvent(nextId++, action, occurredAtMs, detailJson));
        int dropped = 0;
        // With capacity 3, a fourth append removes the oldest event and returns 1; a capacity of
        // zero drops each new event at once.
        while (rows.size() > capacity) {
            rows.removeFirst();
            dropped++;
        }
        return dropped;
    }

    @Override
    public synchronized List<TelemetryEvent> peek(int limit) {
        List<TelemetryEvent> out = new ArrayList<>();
        for (TelemetryEvent e : rows) {
            if (out.size() >= limit) break;
            out.add(e);
        }
        return out;
    }

    @Override
    public synchronized void deleteUpTo(long lastId) {
        // Ids ascend from head to tail, so stopping at the first larger id leaves every later row
        // in place.
        while (!rows.isEmpty() && rows.peekFirst().getId() <= lastId) {
            rows.removeFirst();
        }
    }

    @Override
    public synchronized int size() {
        return rows.size();
    }
}
