package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.List;

/**
 * The view-free decisions behind the order detail screen: the state label, the primary and
 * secondary actions for each fulfillment status, the status each action writes, and why void is
 * not offered.
 */
public class DetailPresenter {

    /** The indicator table the void gate reads the cloud state from. */
    private final IndicatorStatusTable indicators;

    public DetailPresenter(IndicatorStatusTable indicators) {
        this.indicators = indicators;
    }

    /** The state shown on the detail screen. */
    public enum StateLabel { NOT_STARTED, COOKING, READY_FOR_GUEST, PICKED_UP }

    /**
     * What a button does: a status step forward or back, the hand-over to the pickup screen, or
     * nothing, in which case the button is hidden.
     */
    public enum Advance { MARK_READY, START_COOKING, BACK_TO_NEW, HAND_IT_OVER, BACK_TO_COOKING, NONE }

    /**
     * Why void is not offered right now.
     *
     * <ul>
     *   <li>{@link #CLOUD_UNREACHABLE} — the cloud indicator is red or unknown.</li>
     *   <li>{@link #ALREADY_PICKED_UP} — the order has already been handed over.</li>
     * </ul>
     */
    public enum VoidBlock { CLOUD_UNREACHABLE, ALREADY_PICKED_UP }

    /**
     * Any status outside 1 to 3, negative values included, reads as not started.
     */
    public StateLabel stateLabel(QueueOrder order) {
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PREPARING:
                return StateLabel.COOKING;
            case QueueOrder.READY_FOR_PICKUP:
                return StateLabel.READY_FOR_GUEST;
            case QueueOrder.PICKED_UP:
                return StateLabel.PICKED_UP;
            default:
                return StateLabel.NOT_STARTED;
        }
    }

    /**
     * The main action: mark ready while the order is new or cooking, hand it over once it is
     * ready, nothing after that.
     */
    public Advance primary(QueueOrder order) {
        // Mark-ready is offered from both new and cooking, so a cook can skip the cooking step.
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:
            case QueueOrder.PREPARING:
                return Advance.MARK_READY;
            case QueueOrder.READY_FOR_PICKUP:
                return Advance.HAND_IT_OVER;
            default:
                return Advance.NONE;
        }
    }

    /**
     * The secondary action: start cooking from new, back to new from cooking, back to cooking
     * from ready; {@code NONE} otherwise, which hides the button.
     */
    public Advance secondary(QueueOrder order) {
        // From new the secondary step goes forward; from cooking and ready it goes one step back,
        // which advanceTo sends on its backward path.
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:
                return Advance.START_COOKING;
            case QueueOrder.PREPARING:
                return Advance.BACK_TO_NEW;
            case QueueOrder.READY_FOR_PICKUP:
                return Advance.BACK_TO_COOKING;
            default:
                return Advance.NONE;
        }
    }

    /** The status an advance writes, or -1 for the two actions that are not advances. */
    public static int statusFor(Advance advance) {
        // START_COOKING and BACK_TO_COOKING both write 1; whether that is forward or backward is
        // decided by comparing it with the current status.
        switch (advance) {
            case START_COOKING:
                return QueueOrder.PREPARING;
            case MARK_READY:
                return QueueOrder.READY_FOR_PICKUP;
            case BACK_TO_NEW:
                return QueueOrder.PLACED;
            case BACK_TO_COOKING:
                return QueueOrder.PREPARING;
            case HAND_IT_OVER:
            case NONE:
            default:
                return -1;
        }
    }

    /**
     * Whether void is on offer, and if not the one reason why: null when it may be offered. A
     * handed-over order blocks it, as does a red or unknown cloud indicator, read live for
     * {@code nowMs}.
     */
    public VoidBlock voidBlock(QueueOrder order, long nowMs) {
        // Checked before the cloud state, so a handed-over order always reports this reason even
        // when the cloud is also down.
        if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
            return VoidBlock.ALREADY_PICKED_UP;
        }
        IndicatorStatusTable.State cloud = indicators.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, nowMs);
        // Unknown counts as unreachable, so void stays blocked until the indicator has a known
        // state that is neither red nor unknown.
        if (cloud == IndicatorStatusTable.State.RED || cloud == IndicatorStatusTable.State.UNKNOWN) {
            return VoidBlock.CLOUD_UNREACHABLE;
        }
        return null;
    }

    /** The total quantity across all line items. */
    public static int itemCount(QueueOrder order) {
        int n = 0;
        for (LineItem item : order.getItems()) {
            n += item.getQuantity();
        }
        return n;
    }

    /** The items as "quantity name" pairs, separated by commas. */
    public static String readback(QueueOrder order) {
        StringBuilder sb = new StringBuilder();
        List<LineItem> items = order.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Two rows give "2 Fries, 1 Shake"; an order with no items gives an empty string.
            sb.append(items.get(i).getQuantity()).append(' ').append(items.get(i).getName());
        }
        return sb.toString();
    }

    /** The 1-based position shown for a 0-based queue index. */
    public static String positionLabel(int zeroBasedIndex) {
        // Index 0, the head of the queue, shows as "1".
        return String.valueOf(zeroBasedIndex + 1);
    }
}
