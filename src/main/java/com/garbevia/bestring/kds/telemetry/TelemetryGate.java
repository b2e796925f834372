package com.garbevia.bestring.kds.telemetry;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Release dedupe and heartbeat policy for telemetry. Debug builds bypass the layer and probe rules; release builds emit only state changes and failed probes.
 * This stateful object is not intended for concurrent calls.
 */
public class TelemetryGate {
    /**
     * The interval is 900,000 ms, which is 15 minutes.
     */
    public static final long HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L;

    private final boolean debugBuild;
    private final Map<IndicatorStatusTable.Indicator, IndicatorStatusTable.State> lastEmitted =
            new EnumMap<>(IndicatorStatusTable.Indicator.class);
    /**
     * Starting at 0 means the first heartbeat is emitted as soon as nowMs is 900,000 ms or more.
     */
    private long lastHeartbeatMs = 0L;

    public TelemetryGate(boolean debugBuild) {
        this.debugBuild = debugBuild;
    }

    /** True when this state differs from the last one seen for this indicator (always true the first time, or in a debug build). */
    public boolean shouldEmitLayerState(IndicatorStatusTable.Indicator indicator, IndicatorStatusTable.State state) {
        IndicatorStatusTable.State previous = lastEmitted.get(indicator);
        // The state is recorded even when nothing is emitted, so the next call compares against
        // it.
        lastEmitted.put(indicator, state);
        return previous == null || previous != state || debugBuild;
    }

    /** Release builds keep only failures; debug builds keep both outcomes. */
    public boolean shouldEmitProbe(boolean success) {
        return debugBuild || !success;
    }

    /** True when at least HEARTBEAT_INTERVAL_MS has elapsed since the last heartbeat this gate emitted. */
    public boolean shouldEmitHeartbeat(long nowMs) {
        // If the clock goes backwards, the difference is negative and heartbeats stop until it
        // catches up.
        if (nowMs - lastHeartbeatMs < HEARTBEAT_INTERVAL_MS) {
            return false;
        }
        lastHeartbeatMs = nowMs;
        return true;
    }
}
