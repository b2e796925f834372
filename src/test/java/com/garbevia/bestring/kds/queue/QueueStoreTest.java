/*
 * Tests how QueueStore merges fetched orders with local status changes, and how it judges the age
 * of its data. A forward local move overrides fetches that lag behind, until a fetch catches up. A
 * backward move and a hand-over each have their own rule, and age and staleness are measured from
 * the last successful fetch only.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The queue as fetched plus local changes: which of the two wins, and when the data is old. */
public class QueueStoreTest {

    private final QueueStore store = new QueueStore();

    @Test
    public void aForwardMoveStandsUntilTheServerCatchesUpWhileABackwardOneIsTakenAsAsked() {
        // Orders are sorted by placement time, so a (1000) comes before b (2000) even though b was
        // fetched first.
        store.onFetched(Arrays.asList(order("b", 0, 2_000), order("a", 0, 1_000)), 10_000);
        assertEquals("oldest first", "a", store.getOrders().get(0).getOrderId());

        store.applyLocalStatus("a", QueueOrder.PREPARING);
        store.onFetched(Arrays.asList(order("a", 0, 1_000), order("b", 0, 2_000)), 20_000);
        // A fetch that still reports a at 0 does not undo the local move to PREPARING.
        assertEquals("a poll that lags keeps the tap", QueueOrder.PREPARING, status("a"));

        // After a fetch reports a at status 1, the override is gone, so the next fetch's 0 is
        // shown even though it goes backwards.
        store.onFetched(Arrays.asList(order("a", 1, 1_000), order("b", 0, 2_000)), 30_000);
        store.onFetched(Arrays.asList(order("a", 0, 1_000), order("b", 0, 2_000)), 40_000);
        assertEquals("once caught up, the server is believed again", 0, status("a"));

        // The backward move clears the forward override, so the next fetch's status 0 for b is
        // shown as fetched.
        store.applyLocalStatus("b", QueueOrder.READY_FOR_PICKUP);
        store.applyLocalStatusBackwards("b", QueueOrder.PREPARING);
        store.onFetched(Arrays.asList(order("a", 0, 1_000), order("b", 0, 2_000)), 50_000);
        assertEquals(0, status("b"));
    }

    @Test
    public void aHandoverHidesTheOrderUntilItIsReinstated() {
        QueueOrder ready = order("a", QueueOrder.READY_FOR_PICKUP, 1_000);
        store.onFetched(Arrays.asList(ready, order("b", 0, 2_000)), 10_000);
        // A local PICKED_UP hides a even when the next fetch still lists it as ready.
        store.applyLocalStatus("a", QueueOrder.PICKED_UP);
        store.onFetched(Arrays.asList(ready, order("b", 0, 2_000)), 20_000);
        assertEquals(1, store.getOrders().size());

        // reinstate brings the order back with the status it is given.
        store.reinstate(ready, QueueOrder.READY_FOR_PICKUP);
        assertEquals(QueueOrder.READY_FOR_PICKUP, status("a"));
        store.remove("b");
        assertEquals(1, store.getOrders().size());
        // A local change to an order no longer in the store returns false.
        assertFalse(store.applyLocalStatus("b", QueueOrder.PREPARING));
    }

    @Test
    public void ageAndStalenessFollowTheLastGoodFetch() {
        assertEquals(QueueStore.Freshness.NEVER_FETCHED, store.getFreshness());
        // Before any fetch the age is negative and the data never counts as stale, even at 500000.
        assertTrue(store.getAgeMs(5_000) < 0);
        assertFalse(store.isStale(500_000));

        store.onFetched(Arrays.asList(order("a", 0, 1_000)), 10_000);
        // A failed fetch keeps the last orders and changes only the freshness.
        store.onFetchFailed();
        assertEquals(QueueStore.Freshness.LAST_FETCH_FAILED, store.getFreshness());
        assertEquals("the last orders stay", 1, store.getOrders().size());
        // Age runs from the last good fetch at 10000: 180000 minus 10000 is 170000.
        assertEquals(170_000, store.getAgeMs(180_000));
        // Staleness is strict: at exactly 10000 plus HARD_TTL_MS the data is not stale, and one
        // millisecond later it is.
        assertFalse(store.isStale(10_000 + QueueStore.HARD_TTL_MS));
        assertTrue(store.isStale(10_001 + QueueStore.HARD_TTL_MS));
    }

    /**
     * Throws when the order is hidden, so a missing order fails the test rather than reading as
     * some status.
     */
    private int status(String orderId) {
        List<QueueOrder> orders = store.getOrders();
        for (QueueOrder o : orders) {
            if (o.getOrderId().equals(orderId)) return o.getFulfillmentStatus();
        }
        throw new AssertionError(orderId + " is not shown");
    }

    /**
     * Every order shares one code and name; only the id, status and placement time vary.
     */
    private static QueueOrder order(String id, int status, long placedAtMs) {
        return new QueueOrder(id, "K7Q2", "Sam", status, placedAtMs);
    }
}
