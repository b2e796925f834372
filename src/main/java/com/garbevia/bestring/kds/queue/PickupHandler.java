package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles the pickup handover: finding an order by its pickup code, marking it
 * picked up, and undoing that within a short window.
 *
 * <h3>Why the screen moves before the call</h3>
 * The order leaves the local queue before the server is told, so the list is
 * correct at once; the undo is the answer to a miscall.
 */
public class PickupHandler {

    /**
     * How long the undo is offered after a handover. The server may still refuse
     * an undo; {@link #undoStillOffered} only decides whether to show the button.
     */
    public static final long UNDO_WINDOW_MS = 60_000L;

    /** Why an undo was not performed. */
    public enum UndoResult { UNDONE, TOO_LATE, NOTHING_TO_UNDO, UNREACHABLE }

    /**
     * The two REST calls a handover makes.
     */
    public interface PickupSender {
        /** Marks the order picked up. Throws IOException when it could not be sent. */
        void markPickedUp(String orderId, long userId) throws IOException;

        /** Reverses it. A refusal surfaces as {@link UndoRefused}. */
        void undoPickup(String orderId, long userId) throws IOException;
    }

    /** A refused undo, carrying which of "too late" and "nothing to undo" it was. */
    public static class UndoRefused extends IOException {
        public final UndoResult reason;
        public UndoRefused(UndoResult reason) { super(reason.name()); this.reason = reason; }
    }

    private final QueueStore store;
    private final PickupSender sender;
    private final EventLogger telemetry;
    private final StateTapHandler outbox;

    public PickupHandler(QueueStore store, PickupSender sender) {
        // A disabled gate and a 64-slot in-memory store, so this constructor records no telemetry
        // of consequence.
        this(store, sender, new EventLogger(new InMemoryTelemetryStore(64), new TelemetryGate(false)));
    }

    public PickupHandler(QueueStore store, PickupSender sender, EventLogger telemetry) {
        // Without an outbox, a handover that fails to send is dropped; the local queue still shows
        // it picked up.
        this(store, sender, telemetry, null);
    }

    public PickupHandler(QueueStore store, PickupSender sender, EventLogger telemetry,
                         StateTapHandler outbox) {
        this.store = store;
        this.sender = sender;
        this.telemetry = telemetry;
        this.outbox = outbox;
    }

    /**
     * Looks up a typed or scanned code in the queue as it stands, ignoring case
     * and surrounding whitespace.
     *
     * <p>Several matches are possible; they are all returned, and choosing between
     * them is the staff member's call.
     */
    public List<QueueOrder> findByCode(String code) {
        List<QueueOrder> matches = new ArrayList<>();
        if (code == null) return matches;
        // Locale.US keeps case folding fixed whatever the device locale is.
        String wanted = code.trim().toUpperCase(Locale.US);
        // A blank code matches nothing rather than every order with a blank code.
        if (wanted.isEmpty()) return matches;
        for (QueueOrder o : store.getOrders()) {
            String have = o.getPickupCode();
            if (have != null && have.trim().toUpperCase(Locale.US).equals(wanted)) {
                matches.add(o);
            }
        }
        return matches;
    }

    /**
     * The handover itself.
     *
     * <p>The order leaves the local queue first. A failure to send is not shown;
     * when an outbox is present the write is queued for a later cycle.
     *
     * @return the instant the undo stops being offered
     */
    public long markPickedUp(QueueOrder order, long userId, long now) {
        // Local first, so the order leaves the screen even if the send below blocks or fails.
        store.applyLocalStatus(order.getOrderId(), QueueOrder.PICKED_UP);
        try {
            sender.markPickedUp(order.getOrderId(), userId);
        } catch (IOException offline) {
            // The call never completed. Queue it so the next cycle delivers it --
            // the handover has physically happened and must not be silently lost.
            if (outbox != null) {
                KdsLog.info("pickup", "handover of " + order.getPickupCode()
                        + " could not be sent; queued");
                // now is stored as queuedAtMs; the write replays with the same status and user.
                outbox.enqueue(new PendingWrite(order.getOrderId(), QueueOrder.PICKED_UP, userId, now));
            }
        }
        // Logged whether or not the send succeeded, since the handover happened at the counter.
        telemetry.log(EventAction.ORDER_PICKED_UP, now,
                "{\"orderId\":\"" + order.getOrderId() + "\"}");
        // The undo deadline runs from the caller's now, not from when the server got the call.
        return now + UNDO_WINDOW_MS;
    }

    /** Whether the undo is still worth offering. Advisory only -- see the note above. */
    public boolean undoStillOffered(long undoAvailableUntilMs, long now) {
        return now < undoAvailableUntilMs;
    }

    /**
     * Puts a picked-up order back as ready for pickup, once the server has accepted
     * the undo.
     */
    public UndoResult undo(QueueOrder picked, long userId) {
        try {
            // The server decides; nothing local changes until it accepts.
            sender.undoPickup(picked.getOrderId(), userId);
        } catch (UndoRefused refused) {
            // Caught before IOException because UndoRefused is a subclass; reversed order would
            // report every refusal as UNREACHABLE.
            return refused.reason;
        } catch (IOException offline) {
            return UndoResult.UNREACHABLE;
        }
        // Only reached on success, so a refused or unreachable undo leaves the order picked up
        // locally.
        store.reinstate(picked, QueueOrder.READY_FOR_PICKUP);
        // Stamped with the wall clock rather than a passed-in now, unlike markPickedUp.
        telemetry.log(EventAction.PICKUP_UNDONE, System.currentTimeMillis(),
                "{\"orderId\":\"" + picked.getOrderId() + "\"}");
        return UndoResult.UNDONE;
    }
}
