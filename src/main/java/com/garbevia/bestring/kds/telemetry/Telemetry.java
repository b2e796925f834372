package com.garbevia.bestring.kds.telemetry;

import android.content.Context;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkCycle;
import com.garbevia.bestring.kds.net.VendorApiHolder;

import java.io.IOException;
import java.util.List;

/**
 * Process-wide pointer to the live telemetry store and logger. Until start()
 * runs the logger writes to a small in-memory store, so callers do not need
 * null checks.
 */
public final class Telemetry {
    private static volatile TelemetryStore store;

    /**
     * The pre-start buffer is capped at 500 and is not copied into SQLite, so events logged before
     * start() are never drained.
     */
    private static volatile EventLogger logger =
            new EventLogger(new InMemoryTelemetryStore(500),
                    new TelemetryGate(BuildConfig.DEBUG));

    private Telemetry() {}

    public static synchronized void start(Context context) {
        // Calling start() more than once does nothing, which keeps a single SQLite helper.
        if (store != null) return;
        store = new SqliteTelemetryStore(context);
        logger = new EventLogger(store, new TelemetryGate(BuildConfig.DEBUG));
    }

    /** Live logger. Works before start() too. */
    public static EventLogger logger() {
        return logger;
    }

    /** Live store, or null before start(). */
    public static TelemetryStore store() {
        return store;
    }

    /**
     * Drain the store now. Ships over the network on the calling thread.
     * Best-effort: a failure logs and leaves the rows for a later drain.
     */
    public static void drainNow(Context context) {
        TelemetryStore current = store;
        // Nothing is drained before start(); the in-memory events stay where they are.
        if (current == null) return;
        try {
            new TelemetryDrain(current, new TelemetryDrain.Shipper() {
                @Override
                public void ship(List<TelemetryEvent> batch) throws IOException {
                    VendorApiHolder.get(context).postTelemetry(batch);
                }
            }).drain();
        } catch (Exception e) {
            KdsLog.warn("telemetry", "opportunistic drain failed; the poll will retry", e);
        }
    }

    /**
     * An EventSink for NetworkCycle that writes through the live logger,
     * stamping every event with {@code nowMs}.
     */
    public static NetworkCycle.EventSink sink(final long nowMs) {
        // Every event gets the same nowMs, which is fixed when the sink is created rather than
        // when each event arrives.
        return new NetworkCycle.EventSink() {
            @Override
            public void layerState(IndicatorStatusTable.Indicator indicator, IndicatorStatusTable.State state,
                    String reason) {
                // Reads the logger field on each call, so an event that arrives after start() goes
                // to the SQLite logger.
                logger.logLayerState(indicator, state, reason, nowMs);
            }

            @Override
            public void probe(boolean tcp, String target, boolean success, long latencyMs) {
                logger.logProbe(tcp, target, success, latencyMs, nowMs);
            }
        };
    }
}
