/*
 * Checks DetailPresenter's mapping from an order's status (0 to 3) to its primary and secondary
 * detail-screen actions, the status each action writes through statusFor, and when voiding is
 * refused. Each test works on its own fresh IndicatorStatusTable, which the presenter reads to
 * judge whether the cloud is reachable.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.queue.QueueOrder;

import org.junit.Test;

/** The detail screen's actions by status, the status each writes, and when void is held back. */
public class DetailPresenterTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty table
     * and nothing recorded for the cloud.
     */
    private final IndicatorStatusTable table = new IndicatorStatusTable();
    private final DetailPresenter presenter = new DetailPresenter(table);

    /**
     * Only the status varies between the orders built here; the id, pickup code and guest name
     * stay fixed.
     */
    private static QueueOrder at(int status) {
        return new QueueOrder("a", "K7Q2", "Sam", status, 0);
    }

    @Test
    public void eachStatusOffersItsForwardAndBackwardMoves() {
        // Status 0 puts MARK_READY first and START_COOKING second, so a new order can skip
        // cooking. Status 3 offers no move either way.
        assertEquals(DetailPresenter.Advance.MARK_READY, presenter.primary(at(0)));
        assertEquals(DetailPresenter.Advance.START_COOKING, presenter.secondary(at(0)));
        assertEquals(DetailPresenter.Advance.MARK_READY, presenter.primary(at(1)));
        assertEquals(DetailPresenter.Advance.BACK_TO_NEW, presenter.secondary(at(1)));
        assertEquals(DetailPresenter.Advance.HAND_IT_OVER, presenter.primary(at(2)));
        assertEquals(DetailPresenter.Advance.BACK_TO_COOKING, presenter.secondary(at(2)));
        assertEquals(DetailPresenter.Advance.NONE, presenter.primary(at(3)));
        assertEquals(DetailPresenter.Advance.NONE, presenter.secondary(at(3)));

        // Forward and backward moves land on neighbouring statuses, for example BACK_TO_NEW writes
        // 0 and BACK_TO_COOKING writes 1.
        assertEquals(1, DetailPresenter.statusFor(DetailPresenter.Advance.START_COOKING));
        assertEquals(2, DetailPresenter.statusFor(DetailPresenter.Advance.MARK_READY));
        assertEquals(0, DetailPresenter.statusFor(DetailPresenter.Advance.BACK_TO_NEW));
        assertEquals(1, DetailPresenter.statusFor(DetailPresenter.Advance.BACK_TO_COOKING));
        // Hand-over writes -1 rather than one of the statuses 0 to 3 used above.
        assertEquals(-1, DetailPresenter.statusFor(DetailPresenter.Advance.HAND_IT_OVER));
        assertEquals(DetailPresenter.StateLabel.READY_FOR_GUEST, presenter.stateLabel(at(2)));
    }

    @Test
    public void voidWaitsForAKnownGoodCloudAndNeverFollowsAHandOver() {
        // With no cloud reading recorded yet, the presenter treats the cloud as unreachable and
        // blocks the void.
        assertEquals(DetailPresenter.VoidBlock.CLOUD_UNREACHABLE, presenter.voidBlock(at(0), 0));
        table.record(Indicator.CLOUD, State.YELLOW, "slow", 0, true);
        assertNull("slow is still reachable", presenter.voidBlock(at(0), 0));
        // A picked-up order is blocked for its own reason even while the cloud reads as reachable.
        assertEquals(DetailPresenter.VoidBlock.ALREADY_PICKED_UP, presenter.voidBlock(at(3), 0));
        table.record(Indicator.CLOUD, State.RED, "down", 1, true);
        // A RED reading recorded at time 1 blocks voiding at time 1.
        assertEquals(DetailPresenter.VoidBlock.CLOUD_UNREACHABLE, presenter.voidBlock(at(1), 1));
        // Even once that RED reading is older than the stale threshold, the void stays blocked;
        // staleness does not let it through.
        assertEquals(DetailPresenter.VoidBlock.CLOUD_UNREACHABLE,
                presenter.voidBlock(at(1), 2 + IndicatorStatusTable.STALE_THRESHOLD_MS));
    }
}
