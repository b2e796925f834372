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
        JSONObject detail = new JSONObject();
        try {
            detail.put("state", state.name());
            detail.put("reason", reason);
        } catch (JSONException unexpected) {
            // Two string values cannot fail; the event goes out without detail if they do.
        }
        log(layerAction(indicator), nowMs, detail.toString());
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
        JSONObject detail = new JSONObject();
        try {
            detail.put("target", target);
            detail.put("latencyMs", latencyMs);
        } catch (JSONException unexpected) {
            // As above.
        }
        log(action, nowMs, detail.toString());
    }

    /** The periodic heartbeat with every layer's state, when the gate says one is due. */
    public synchronized void logHeartbeatIfDue(IndicatorStatusTable table, long nowMs) {
        if (!gate.shouldEmitHeartbeat(nowMs)) {
            return;
        }
        JSONObject detail = new JSONObject();
        try {
            for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                detail.put(indicator.name(), table.getDisplayState(indicator, nowMs).name());
            }
        } catch (JSONException unexpected) {
            // As above.
        }
        log(EventAction.NETWORK_HEARTBEAT, nowMs, detail.toString());
    }

    private static EventAction layerAction(IndicatorStatusTable.Indicator indicator) {
        switch (indicator) {
            case WIFI: return EventAction.WIFI_LAYER_STATE;
            case LOCAL_NETWORK: return EventAction.LOCAL_NETWORK_LAYER_STATE;
            case INTERNET: return EventAction.INTERNET_LAYER_STATE;
            default: return EventAction.SERVERS_LAYER_STATE;
        }
    }

    private static String detail(String key, int value) {
        return "{\"" + key + "\":" + value + "}";
    }
}
