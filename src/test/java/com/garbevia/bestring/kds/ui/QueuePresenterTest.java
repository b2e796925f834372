/*
 * Tests QueuePresenter against the QueueStore it was built with. Each onFetched call changes what
 * later emptyReason asserts see. The first test walks the empty-queue reasons in their order of
 * precedence. The second pins the timeliness thresholds and the elapsed-time label.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import java.util.Collections;

import org.junit.Test;

/** Why the queue is empty, and how late a ticket reads. */
public class QueuePresenterTest {

    private final QueueStore store = new QueueStore();
    private final QueuePresenter presenter = new QueuePresenter(store);

    @Test
    public void anEmptyQueueSaysWhyTheLinkFirstThenHowOldTheDataIs() {
        // With nothing fetched, the link state alone picks the reason: red, unknown and yellow
        // each name a link problem before the age of any data is considered.
        assertEquals(QueuePresenter.EmptyReason.UNREACHABLE, presenter.emptyReason(0, State.RED));
        assertEquals(QueuePresenter.EmptyReason.UNKNOWN, presenter.emptyReason(0, State.UNKNOWN));
        assertEquals(QueuePresenter.EmptyReason.DEGRADED, presenter.emptyReason(0, State.YELLOW));
        // A green link with no fetch yet reads as never fetched, not as an empty queue.
        assertEquals(QueuePresenter.EmptyReason.NEVER_FETCHED, presenter.emptyReason(0, State.GREEN));

        store.onFetched(Collections.emptyList(), 1_000);
        // Data fetched empty at 1000 ms is still fresh at exactly 1000 plus HARD_TTL_MS, so the
        // bound is inclusive; one millisecond later the same empty list reads as stale.
        assertEquals(QueuePresenter.EmptyReason.GENUINELY_EMPTY,
                presenter.emptyReason(1_000 + QueueStore.HARD_TTL_MS, State.GREEN));
        assertEquals(QueuePresenter.EmptyReason.STALE,
                presenter.emptyReason(1_001 + QueueStore.HARD_TTL_MS, State.GREEN));

        store.onFetched(Collections.singletonList(new QueueOrder("a", "K7Q2", "Sam", 0, 1_000)), 2_000);
        // Once the store holds an order, a red link no longer changes the answer.
        assertEquals(QueuePresenter.EmptyReason.NOT_EMPTY, presenter.emptyReason(2_000, State.RED));
    }

    @Test
    public void theDeadlineOutranksTheTimeInStateAndTheClockShowsWholeMinutes() {
        // Default timings: 300 s to start, 600 s to be ready.
        QueueOrder order = new QueueOrder("a", "K7Q2", "Sam", QueueOrder.PLACED, 0);
        assertEquals(QueuePresenter.Timeliness.NORMAL, presenter.timeliness(order, 300_000));
        // One millisecond past the 300 s to start turns the order to a warning; past the 600 s to
        // be ready it becomes an alert.
        assertEquals(QueuePresenter.Timeliness.WARN, presenter.timeliness(order, 300_001));
        assertEquals(QueuePresenter.Timeliness.ALERT, presenter.timeliness(order, 600_001));
        order.withTimings(590_000, null);
        assertEquals("fresh in its state, but past the deadline",
                QueuePresenter.Timeliness.ALERT, presenter.timeliness(order, 600_001));

        // Anything under a minute, negatives included, reads "<1m". Under an hour shows whole
        // minutes rounded down, so 3599999 ms is 59m. From an hour up, hours are followed by
        // two-digit minutes: 125 minutes gives "2h 05m".
        assertEquals("<1m", QueuePresenter.formatElapsed(-5_000));
        assertEquals("<1m", QueuePresenter.formatElapsed(59_999));
        assertEquals("59m", QueuePresenter.formatElapsed(3_599_999));
        assertEquals("2h 05m", QueuePresenter.formatElapsed(125 * 60_000L));
    }
}
