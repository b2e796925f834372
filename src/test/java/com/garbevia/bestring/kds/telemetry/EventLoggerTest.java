/*
 * Checks which EventLogger calls become stored TelemetryEvents when the TelemetryGate is built
 * with false, reading the InMemoryTelemetryStore back oldest first with peek. The first test sends
 * repeated layer states, two probes and two heartbeat checks; the second overfills a two-event
 * store and looks for the record of the loss.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.List;

import org.junit.Test;

/** What reaches the telemetry buffer, as the release gate lets it through. */
public class EventLoggerTest {

    private final InMemoryTelemetryStore store = new InMemoryTelemetryStore(100);
    private final EventLogger logger = new EventLogger(store, new TelemetryGate(false));

    @Test
    public void networkEventsPassTheGateAndLandUnderTheirActions() {
        logger.logLayerState(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.RED, "down", 1);
        logger.logLayerState(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.RED, "down", 2);
        logger.logProbe(true, "127.0.0.1:18080", true, 5, 3);
        logger.logProbe(false, "vendor.local", false, 2000, 4);
        IndicatorStatusTable table = new IndicatorStatusTable();
        // The two heartbeat times straddle HEARTBEAT_INTERVAL_MS by one millisecond.
        logger.logHeartbeatIfDue(table, TelemetryGate.HEARTBEAT_INTERVAL_MS - 1);
        logger.logHeartbeatIfDue(table, TelemetryGate.HEARTBEAT_INTERVAL_MS);

        List<TelemetryEvent> events = store.peek(10);
        // Seven calls leave three events: one layer state though RED was sent twice, only the
        // failed probe, and one heartbeat.
        assertEquals(3, events.size());
        assertEquals(EventAction.SERVERS_LAYER_STATE, events.get(0).getAction());
        assertTrue(events.get(0).getDetailJson().contains("\"state\":\"RED\""));
        assertEquals(EventAction.PROBE_DNS_FAIL, events.get(1).getAction());
        assertEquals(EventAction.NETWORK_HEARTBEAT, events.get(2).getAction());
        // The table was never fed a reading, so the heartbeat reports WIFI as UNKNOWN.
        assertTrue(events.get(2).getDetailJson().contains("\"WIFI\":\"UNKNOWN\""));
    }

    @Test
    public void anEvictionIsRecordedWithHowManyWereLost() {
        // Capacity 2 with three logs forces one eviction, and the drop record then sits last with
        // {"dropped":1}.
        InMemoryTelemetryStore small = new InMemoryTelemetryStore(2);
        EventLogger full = new EventLogger(small, new TelemetryGate(false));
        full.log(EventAction.ORDER_STARTED, 1, null);
        full.log(EventAction.ORDER_READY, 2, null);
        full.log(EventAction.ORDER_PICKED_UP, 3, null);

        List<TelemetryEvent> kept = small.peek(10);
        assertEquals(EventAction.TELEMETRY_DROPPED, kept.get(kept.size() - 1).getAction());
        assertEquals("{\"dropped\":1}", kept.get(kept.size() - 1).getDetailJson());
    }
}
