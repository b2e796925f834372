package com.garbevia.bestring.kds.telemetry;

/** One buffered telemetry event. {@code detailJson} is the JSON payload and may be null. */
public class TelemetryEvent {
    /**
     * For an in-memory store the id is assigned at append time, and for SQLite it is the
     * AUTOINCREMENT row id.
     */
    private final long id;
    private final EventAction action;
    private final long occurredAtMs;
    private final String detailJson;

    public TelemetryEvent(long id, EventAction action, long occurredAtMs, String detailJson) {
        this.id = id;
        this.action = action;
        this.occurredAtMs = occurredAtMs;
        this.detailJson = detailJson;
    }

    public long getId() { return id; }

    public EventAction getAction() { return action; }

    public long getOccurredAtMs() { return occurredAtMs; }

    public String getDetailJson() { return detailJson; }
}
