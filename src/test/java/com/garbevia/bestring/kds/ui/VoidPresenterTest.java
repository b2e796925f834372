/*
 * Tests VoidPresenter's selection over a two-line order of 2 and 3 units, and what it does when
 * the order's lines change under it. The presenter reads the same order object, which a test
 * changes by calling withItems again.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** What the void pad has selected, and what it sends. */
public class VoidPresenterTest {

    private final QueueOrder order = new QueueOrder("o-1001", "K7Q2", "Sam", 0, 0).withItems(Arrays.asList(
            new LineItem(1, 2, "Cheeseburger", Collections.emptyList()),
            new LineItem(2, 3, "Fries", Collections.emptyList())));
    private final VoidPresenter presenter = new VoidPresenter(order);

    @Test
    public void linesAndTheWholeOrderToggleAndOnlyAPartialPickSendsIds() {
        presenter.toggle(2);
        assertFalse(presenter.isWholeOrder());
        assertEquals(3, presenter.selectedUnits());
        assertEquals(Collections.singletonList(2L), presenter.idsToSend());
        assertFalse("no reason yet", presenter.isReady());
        presenter.setReason(VoidPresenter.Reason.MADE_IN_ERROR);
        assertTrue(presenter.isReady());

        // The whole order selects all 5 units and sends an empty id list.
        presenter.toggleWholeOrder();
        assertTrue(presenter.isWholeOrder());
        assertEquals(5, presenter.selectedUnits());
        assertTrue("the whole order sends no ids", presenter.idsToSend().isEmpty());
        presenter.toggle(1);
        assertEquals("Fries", presenter.selectedLines().get(0).getName());
        assertEquals(1, presenter.selectedLines().size());
        presenter.toggle(1);
        presenter.toggleWholeOrder();
        assertEquals("a second whole-order tap clears it", 0, presenter.selectedCount());
        assertFalse(presenter.isReady());
    }

    @Test
    public void aPickedLineThatLeftTheOrderDoesNotMakeItWhole() {
        presenter.toggle(1);
        order.withItems(Arrays.asList(
                new LineItem(2, 3, "Fries", Collections.emptyList()),
                new LineItem(3, 1, "Shake", Collections.emptyList())));
        presenter.toggle(3);
        assertFalse(presenter.isWholeOrder());
        assertEquals(Arrays.asList(1L, 3L), presenter.idsToSend());
    }

    @Test
    public void anOrderWithNoLinesIsNeverWhole() {
        // With no lines, a whole-order tap selects nothing.
        VoidPresenter empty = new VoidPresenter(new QueueOrder("o-2", "B4WE", "Noor", 0, 0));
        empty.toggleWholeOrder();
        assertFalse(empty.isWholeOrder());
        assertEquals(0, empty.selectedCount());
    }
}
