/*
 * Runs TelemetryDrain over a SqliteTelemetryStore on the Robolectric application, with a sender
 * that records each batch's size and each event's time and can throw once at a chosen batch. The
 * first test shows that a failed batch ends that drain with it and everything newer still stored,
 * and that the next drain ships the rest in order. The second logs through a debug-gated
 * EventLogger, then closes and reopens the store to check that order survives and that deleteUpTo
 * removes by id.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQLite buffer drained oldest first in batches, deleting only what shipped. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryDrainTest {

    private final SqliteTelemetryStore store = new SqliteTelemetryStore(RuntimeEnvironment.getApplication());
    private final List<Integer> batches = new ArrayList<>();
    private final List<Long> shippedTimes = new ArrayList<>();
    /**
     * -1 never equals a batch count, so nothing fails unless a test sets it; the sender resets it
     * so only one batch fails.
     */
    private int failBatch = -1;

    private final TelemetryDrain drain = new TelemetryDrain(store, batch -> {
        // batches.size() counts batches shipped so far, so failBatch = 1 fails the second batch,
        // which is never recorded.
        if (batches.size() == failBatch) {
            failBatch = -1;
            throw new IOException("down");
        }
        batches.add(batch.size());
        for (TelemetryEvent event : batch) shippedTimes.add(event.getOccurredAtMs());
    });

    @Test
    public void aFailedBatchStaysForTheNextDrainAndEverythingShipsOldestFirst() {
        // Each event's time is its index, so shippedTimes can be checked against 0 to total-1. The
        // first drain ships one batch and stops at the failure; the second ships BATCH_SIZE then
        // 50.
        int total = 2 * TelemetryDrain.BATCH_SIZE + 50;
        for (int i = 0; i < total; i++) store.append(EventAction.ORDER_STARTED, i, null);
        failBatch = 1;
        assertEquals(TelemetryDrain.BATCH_SIZE, drain.drain());
        assertEquals(total - TelemetryDrain.BATCH_SIZE, store.size());

        assertEquals(total - TelemetryDrain.BATCH_SIZE, drain.drain());
        assertEquals(0, store.size());
        assertEquals(List.of(TelemetryDrain.BATCH_SIZE, TelemetryDrain.BATCH_SIZE, 50), batches);
        for (int i = 0; i < total; i++) assertEquals(i, shippedTimes.get(i).longValue());
    }

    @Test
    public void theBufferKeepsItsOrderAcrossAReopenAndTheDebugGateKeepsEverything() {
        // With the gate built with true all three calls are stored, the successful probe and the
        // repeated GREEN included.
        EventLogger logger = new EventLogger(store, new TelemetryGate(true));
        logger.logProbe(true, "127.0.0.1:18080", true, 4, 1);
        logger.logLayerState(IndicatorStatusTable.Indicator.WIFI,
                IndicatorStatusTable.State.GREEN, "ok", 2);
        logger.logLayerState(IndicatorStatusTable.Indicator.WIFI,
                IndicatorStatusTable.State.GREEN, "ok", 3);
        store.close();

        SqliteTelemetryStore reopened = new SqliteTelemetryStore(RuntimeEnvironment.getApplication());
        List<TelemetryEvent> kept = reopened.peek(10);
        assertEquals(3, kept.size());
        assertEquals(EventAction.PROBE_TCP_OK, kept.get(0).getAction());
        // The last argument of each call is the event's time. Deleting through the second id
        // leaves only the event logged at 3.
        reopened.deleteUpTo(kept.get(1).getId());
        assertEquals(3, reopened.peek(10).get(0).getOccurredAtMs());
        reopened.close();
    }
}
