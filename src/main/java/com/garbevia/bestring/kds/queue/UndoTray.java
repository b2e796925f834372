package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The handovers that can still be taken back, newest last. Process-wide, like the queue store.
 */
public final class UndoTray {

    /** One handover: the order as it was before it left the queue, and when its undo ends. */
    public static final class Entry {
        public final QueueOrder order;
        public final String code;
        public final String guestName;
        public final long offeredUntilMs;

        Entry(QueueOrder order, long offeredUntilMs) {
            this.order = order;
            this.code = order.getPickupCode();
            this.guestName = order.getGuestName();
            this.offeredUntilMs = offeredUntilMs;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private UndoTray() {}

    /** Offers the undo of a handover until {@code offeredUntilMs}; a second handover replaces it. */
    public static synchronized void add(QueueOrder order, long offeredUntilMs) {
        remove(order.getOrderId());
        ENTRIES.add(new Entry(order, offeredUntilMs));
    }

    /** The entries still offered at {@code nowMs}; the ones whose time is up are dropped. */
    public static synchronized List<Entry> entries(long nowMs) {
        for (Iterator<Entry> it = ENTRIES.iterator(); it.hasNext(); ) {
            if (secondsLeft(it.next(), nowMs) <= 0) {
                it.remove();
            }
        }
        return new ArrayList<>(ENTRIES);
    }

    /** Whole seconds left to take the handover back, rounded up; 0 once it is over. */
    public static long secondsLeft(Entry entry, long nowMs) {
        long left = entry.offeredUntilMs - nowMs;
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    public static synchronized void remove(String orderId) {
        for (Iterator<Entry> it = ENTRIES.iterator(); it.hasNext(); ) {
            if (it.next().order.getOrderId().equals(orderId)) {
                it.remove();
            }
        }
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
