/*
 * Checks RedrawSchedule, which reads a QueueStore and an IndicatorStatusTable to find the next
 * moment the queue screen looks different. sleepMs turns that into a wait held between
 * MIN_SLEEP_MS and MAX_SLEEP_MS. The store and table are shared across the asserts, so later cases
 * build on the fetch and Wi-Fi reading recorded earlier.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import java.util.Collections;

import org.junit.Test;

/** When the queue screen next has something new to draw. */
public class RedrawScheduleTest {

    private final QueueStore store = new QueueStore();
    private final IndicatorStatusTable table = new IndicatorStatusTable();

    @Test
    public void theNextMomentIsTheSoonestOfMinutesLimitsStaleRowsAndTheQueuesAge() {
        // With nothing fetched and no link readings nothing will change, so the sleep is the
        // maximum.
        assertEquals("nothing changes", RedrawSchedule.MAX_SLEEP_MS, RedrawSchedule.sleepMs(store, table, 0));

        // Placed at 0 with the default timings: 300 s to start, 600 s to be ready; fetched at 250 s.
        store.onFetched(Collections.singletonList(new QueueOrder("a", "K7Q2", "Sam", 0, 0)), 250_000);
        // Fetched at 250000, the soft age is passed at 270000, 20 s after the fetch.
        assertEquals("the fetched queue passes its soft age", 270_000,
                RedrawSchedule.nextChangeAtMs(store, table, 255_000));
        assertEquals("the elapsed minute ticks over", 300_000, RedrawSchedule.nextChangeAtMs(store, table, 280_000));
        assertEquals("the time to start runs out", 300_001, RedrawSchedule.nextChangeAtMs(store, table, 300_000));
        // The hard age is passed one millisecond after 430000, 180 s after the fetch, matching the
        // inclusive freshness bound.
        assertEquals("the queue passes its hard age", 430_001, RedrawSchedule.nextChangeAtMs(store, table, 421_000));
        assertEquals("the deadline passes", 600_001, RedrawSchedule.nextChangeAtMs(store, table, 600_000));

        table.record(IndicatorStatusTable.Indicator.WIFI, IndicatorStatusTable.State.GREEN, "ok", 200_000, true);
        // Wi-Fi heard at 200000 goes stale at 380001, one millisecond after the stale threshold
        // has run.
        assertEquals("a row goes stale", 380_001, RedrawSchedule.nextChangeAtMs(store, table, 370_000));

        // At 299990 the next change is the minute tick at 300000, only 10 ms away, so the floor
        // applies.
        assertEquals(RedrawSchedule.MIN_SLEEP_MS, RedrawSchedule.sleepMs(store, table, 299_990));
        // At 381000 the next change is the minute tick at 420000, 39000 ms away.
        assertEquals(39_000, RedrawSchedule.sleepMs(store, table, 381_000));
    }
}
