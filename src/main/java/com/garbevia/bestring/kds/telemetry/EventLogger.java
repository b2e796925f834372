package com.garbevia.bestring.kds.telemetry;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes telemetry events into a store, with the gate deciding which network events are kept.
 * When an append evicts older events, a TELEMETRY_DROPPED event records how many were lost.
 * Synchronized, because the gate is not safe for concurrent calls.
 */
public class EventLogger {

    private final TelemetryStore store;
    private final TelemetryGate gate;

    public EventLogger(TelemetryStore store, TelemetryGate gate) {
        this.store = store;
        this.gate = gate;
    }

    /** One event, kept as given; {@code detailJson} may be null. */
    public synchronized void log(EventAction action, long occurredAtMs, String detailJson) {
        int dropped = store.append(action, occurredAtMs, detailJson);
        if (dropped > 0) {
            store.append(EventAction.TELEMETRY_DROPPED, occurredAtMs, detail("dropped", dropped));
        }
    }

    /** A layer's state, when the gate lets it through. */
    public synchronized void logLayerState(IndicatorStatusTable.Indicator indicator,
            IndicatorStatusTable.State state, String reason, long nowMs) {
        if (!gate.shouldEmitLayerState(indicator, state)) {
            return;
        }
        log(layerAction(indicator), nowMs, detail("state", state.name(), "reason", reason));
    }

    /** One DNS or TCP probe, when the gate lets it through. */
    public synchronized void logProbe(boolean tcp, String target, boolean success, long latencyMs,
            long nowMs) {
        if (!gate.shouldEmitProbe(success)) {
            return;
        }
        EventAction action = tcp
                ? (success ? EventAction.PROBE_TCP_OK : EventAction.PROBE_TCP_FAIL)
                : (success ? EventAction.PROBE_DNS_OK : EventAction.PROBE_DNS_FAIL);
        log(action, nowMs, detail("target", target, "latencyMs", latencyMs));
    }

    /** The periodic heartbeat with every layer's state, when the gate says one is due. */
    public synchronized void logHeartbeatIfDue(IndicatorStatusTable table, long nowMs) {
        if (!gate.shouldEmitHeartbeat(nowMs)) {
            return;
        }
        Object[] states = new Object[2 * IndicatorStatusTable.Indicator.values().length];
        for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
            states[2 * indicator.ordinal()] = indicator.name();
            states[2 * indicator.ordinal() + 1] = table.getDisplayState(indicator, nowMs).name();
        }
        log(EventAction.NETWORK_HEARTBEAT, nowMs, detail(states));
    }

    private static EventAction layerAction(IndicatorStatusTable.Indicator indicator) {
        switch (indicator) {
            case WIFI: return EventAction.WIFI_LAYER_STATE;
            case LOCAL_NETWORK: return EventAction.LOCAL_NETWORK_LAYER_STATE;
            case INTERNET: return EventAction.INTERNET_LAYER_STATE;
            default: return EventAction.SERVERS_LAYER_STATE;
        }
    }

    /** A JSON object of the given key and value pairs. */
    private static String detail(Object... keysAndValues) {
        JSONObject detail = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                detail.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException unexpected) {
            // Names are never null and values are text or numbers; the event keeps what was put.
        }
        return detail.toString();
    }
}
