package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;

/**
 * A clerk's tap that moves a ticket forward: the queue shows it at once, the server is told after,
 * and a send that fails waits in the outbox for the next poll to deliver it.
 */
public class StateTapHandler {

    private final QueueStore store;
    private final VendorApi api;
    private final EventLogger telemetry;
    private final OutboxStore outbox;
    private final Writes.Listener onLocalChange;

    public StateTapHandler(QueueStore store, VendorApi api, EventLogger telemetry, OutboxStore outbox,
                           Writes.Listener onLocalChange) {
        this.store = store;
        this.api = api;
        this.telemetry = telemetry;
        this.outbox = outbox;
        this.onLocalChange = onLocalChange;
    }

    /**
     * Moves the order forward to {@code toStatus}.
     *
     * @return true when the move was made; false for a move that is not forward, or an order that
     *     has left the queue
     */
    public boolean advanceTo(QueueOrder order, int toStatus, long userId, long nowMs) {
        if (toStatus <= order.getFulfillmentStatus()
                || !store.applyLocalStatus(order.getOrderId(), toStatus)) {
            return false;
        }
        onLocalChange.onLocalChange();
        try {
            api.advance(order.getOrderId(), toStatus, userId);
        } catch (IOException offline) {
            KdsLog.info("taps", "moving " + order.getPickupCode() + " to " + toStatus
                    + " could not be sent; queued");
            enqueue(new PendingWrite(order.getOrderId(), toStatus, userId, nowMs));
        }
        if (toStatus == QueueOrder.PREPARING) {
            telemetry.log(EventAction.ORDER_STARTED, nowMs, orderDetail(order));
        } else if (toStatus == QueueOrder.READY_FOR_PICKUP) {
            telemetry.log(EventAction.ORDER_READY, nowMs, orderDetail(order));
        }
        return true;
    }

    /** Queues a write that could not be sent, behind those already waiting. */
    public void enqueue(PendingWrite write) {
        outbox.enqueue(write);
    }

    /**
     * Replays the outbox oldest first. The first failure stops the pass and counts an attempt
     * against that write; a write whose attempts are spent is dropped and logged.
     */
    public void flush() {
        for (PendingWrite write : outbox.peekAll()) {
            try {
                api.advance(write.getOrderId(), write.getToStatus(), write.getUserId());
                outbox.removeFirst();
            } catch (IOException stillOffline) {
                outbox.recordAttemptOnFirst();
                if (!write.shouldRetry()) {
                    outbox.removeFirst();
                    KdsLog.warn("taps", "gave up on moving " + write.getOrderId() + " to "
                            + write.getToStatus() + " after " + write.getAttempts() + " attempts");
                    telemetry.log(EventAction.WRITE_ABANDONED, System.currentTimeMillis(),
                            "{\"orderId\":\"" + write.getOrderId() + "\",\"toStatus\":"
                                    + write.getToStatus() + "}");
                }
                return;
            }
        }
    }

    private static String orderDetail(QueueOrder order) {
        return "{\"orderId\":\"" + order.getOrderId() + "\"}";
    }
}
