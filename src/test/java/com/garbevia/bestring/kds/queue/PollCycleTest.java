/*
 * Checks PollCycle.runOnce, which wraps a QueuePoller, a fake Outbox and a confirmation callback.
 * Counters record reads, screen notices, flushes and confirmations. A failed read makes runOnce
 * return false and never flushes; a successful read is followed by a flush, and by a second read
 * only when the flush lowered the pending count.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

/** One poll cycle: read, then drain the outbox, and read again when the drain delivered. */
public class PollCycleTest {

    private final QueueStore store = new QueueStore();
    private boolean reachable = true;
    private int reads;
    private int notices;
    private int confirmed;
    private int pending;
    private int deliveredPerFlush;
    private int flushes;

    /**
     * reads is counted before the throw, so failed reads count too; a successful read returns one
     * order.
     */
    private final QueuePoller poller = new QueuePoller(() -> {
        reads++;
        if (!reachable) throw new IOException("down");
        return Collections.singletonList(new QueueOrder("a", "K7Q2", "Sam", 0, 1_000));
    }, store, () -> notices++);

    private final PollCycle cycle = new PollCycle(poller, new PollCycle.Outbox() {
        @Override public int pendingCount() { return pending; }
        // Each flush delivers up to deliveredPerFlush writes and never takes pending below zero.
        @Override public void flush() {
            flushes++;
            pending -= Math.min(pending, deliveredPerFlush);
        }
    }, () -> confirmed++);

    @Test
    public void aFailedReadLeavesTheOutboxAloneAndTheScreenIsStillTold() {
        reachable = false;
        pending = 1;
        // Both cycles fail, so no flush runs, the poller turns degraded and the store is never
        // fetched.
        assertFalse(cycle.runOnce(5_000));
        assertFalse(cycle.runOnce(6_000));
        assertEquals(0, flushes);
        assertEquals(0, confirmed);
        assertEquals(2, notices);
        assertTrue(poller.isDegraded());
        assertEquals(QueueStore.Freshness.NEVER_FETCHED, store.getFreshness());
    }

    @Test
    public void aDrainThatDeliveredIsFollowedByAFreshRead() {
        pending = 2;
        deliveredPerFlush = 0;
        // pending stays 2 because nothing is delivered, so the cycle reads only once.
        assertTrue(cycle.runOnce(5_000));
        assertEquals("nothing delivered, no second read", 1, reads);
        assertEquals(1, confirmed);

        deliveredPerFlush = 1;
        // The read, a flush that takes pending from 2 to 1, and a fresh read bring reads from 1 to
        // 3. The one write left waits for the next cycle.
        assertTrue(cycle.runOnce(6_000));
        assertEquals(3, reads);
        assertEquals(1, pending);
        assertEquals(QueueStore.Freshness.FRESH, store.getFreshness());
        assertFalse(poller.isDegraded());
    }
}
