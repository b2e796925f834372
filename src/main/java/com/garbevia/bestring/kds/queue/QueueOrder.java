package com.garbevia.bestring.kds.queue;

import java.util.Collections;
import java.util.List;

/**
 * One entry of the pickup queue.
 *
 * <p>Items and timings are assigned after construction through
 * {@link #withItems} and {@link #withTimings}.
 */
public class QueueOrder {

    // The four fulfillment states.
    public static final int PLACED = 0;
    public static final int PREPARING = 1;
    public static final int READY_FOR_PICKUP = 2;
    public static final int PICKED_UP = 3;

    private final String orderId;
    private final String pickupCode;
    private final String guestName;
    private final int fulfillmentStatus;
    private final long placedAtMs;
    /**
     * Defaults keep getters non-null for orders that never get withItems or withTimings.
     */
    private List<LineItem> items = Collections.emptyList();
    private OrderTimings timings = OrderTimings.DEFAULT;
    // When the order last entered its current status. Starts at placedAtMs and is
    // replaced through withTimings().
    private long stateSinceMs;

    public QueueOrder(String orderId, String pickupCode, String guestName,
                      int fulfillmentStatus, long placedAtMs) {
        this.orderId = orderId;
        this.pickupCode = pickupCode;
        this.guestName = guestName;
        this.fulfillmentStatus = fulfillmentStatus;
        this.placedAtMs = placedAtMs;
        this.stateSinceMs = placedAtMs;
    }

    public String getOrderId() { return orderId; }
    public String getPickupCode() { return pickupCode; }
    public String getGuestName() { return guestName; }
    public int getFulfillmentStatus() { return fulfillmentStatus; }
    public long getPlacedAtMs() { return placedAtMs; }
    public List<LineItem> getItems() { return items; }
    public long getStateSinceMs() { return stateSinceMs; }

    public OrderTimings getTimings() { return timings; }

    /**
     * How long the order has been in its current status. Never negative.
     */
    public long inStateMs(long nowMs) {
        // Clamped so clock skew between server stamps and the device never shows a negative dwell.
        return Math.max(0L, nowMs - stateSinceMs);
    }

    /**
     * Set the per-state entry stamp and timing contract on a fresh snapshot. A
     * stamp that is not positive falls back to {@code placedAtMs}, a null
     * contract to {@link OrderTimings#DEFAULT}.
     */
    public QueueOrder withTimings(long stateSinceMs, OrderTimings timings) {
        // Zero or negative stamps fall back to placement, so dwell is measured from placedAtMs.
        this.stateSinceMs = stateSinceMs > 0 ? stateSinceMs : placedAtMs;
        this.timings = timings != null ? timings : OrderTimings.DEFAULT;
        return this;
    }

    /** The line items, assigned once after construction (see class note). */
    public QueueOrder withItems(List<LineItem> items) {
        this.items = items != null
                ? Collections.unmodifiableList(items)
                : Collections.emptyList();
        return this;
    }

    /** Elapsed since placement. */
    public long elapsedMs(long nowMs) {
        // Not clamped, unlike inStateMs; a placement stamp ahead of nowMs gives a negative value.
        return nowMs - placedAtMs;
    }
}
