package com.garbevia.bestring.kds.telemetry;

import java.util.List;

/**
 * Append-only telemetry buffer, drained oldest-first.
 */
public interface TelemetryStore {
    /** Append one event and return the count dropped by eviction (zero outside a full store). */
    int append(EventAction action, long occurredAtMs, String detailJson);

    /** Oldest events up to {@code limit}, ascending by id. */
    List<TelemetryEvent> peek(int limit);

    /** Delete all rows with id less than or equal to {@code lastId}. */
    void deleteUpTo(long lastId);

    /** Rows currently buffered. */
    int size();
}
