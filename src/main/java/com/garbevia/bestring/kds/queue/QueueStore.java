package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open queue as last fetched, plus the changes made on this tablet since.
 *
 * <p>A forward move made here stands until a fetch shows the server has caught up with it, so a
 * poll that lands before the write does not pull the ticket back. A backward move is applied as
 * asked and the next fetch is taken as it comes.
 */
public class QueueStore {

    /** What the last fetch did. */
    public enum Freshness { NEVER_FETCHED, FRESH, LAST_FETCH_FAILED }

    /** Past this age the queue on screen can no longer be trusted (RedrawSchedule's hard TTL). */
    public static final long HARD_TTL_MS = 180_000L;

    /** Every order known, picked-up ones included, oldest first. */
    private final List<QueueOrder> orders = new ArrayList<>();

    /** Orders moved forward here that the server has not yet shown at that status. */
    private final Map<String, Integer> aheadOfServer = new HashMap<>();

    private Freshness freshness = Freshness.NEVER_FETCHED;
    private long fetchedAtMs;

    public synchronized void onFetched(List<QueueOrder> fetched, long fetchedAtMs) {
        Map<String, QueueOrder> local = new HashMap<>();
        for (QueueOrder o : orders) {
            local.put(o.getOrderId(), o);
        }
        Map<String, Integer> stillAhead = new HashMap<>();
        orders.clear();
        for (QueueOrder o : fetched) {
            Integer ahead = aheadOfServer.get(o.getOrderId());
            QueueOrder mine = local.get(o.getOrderId());
            if (ahead != null && mine != null && ahead > o.getFulfillmentStatus()) {
                stillAhead.put(o.getOrderId(), ahead);
                orders.add(withStatus(o, ahead, mine.getStateSinceMs()));
            } else {
                orders.add(o);
            }
        }
        aheadOfServer.clear();
        aheadOfServer.putAll(stillAhead);
        sort();
        this.fetchedAtMs = fetchedAtMs;
        freshness = Freshness.FRESH;
    }

    /** The last orders stay; only the freshness changes. */
    public synchronized void onFetchFailed() {
        if (freshness != Freshness.NEVER_FETCHED) {
            freshness = Freshness.LAST_FETCH_FAILED;
        }
    }

    /** A new list of the orders to show, oldest first; picked-up orders are not shown. */
    public synchronized List<QueueOrder> getOrders() {
        List<QueueOrder> out = new ArrayList<>();
        for (QueueOrder o : orders) {
            if (o.getFulfillmentStatus() != QueueOrder.PICKED_UP) {
                out.add(o);
            }
        }
        return out;
    }

    /** Milliseconds since the last successful fetch; negative before any. */
    public synchronized long getAgeMs(long nowMs) {
        return freshness == Freshness.NEVER_FETCHED ? -1L : nowMs - fetchedAtMs;
    }

    public synchronized Freshness getFreshness() {
        return freshness;
    }

    /** True once the last successful fetch is older than the hard TTL. */
    public synchronized boolean isStale(long nowMs) {
        return freshness != Freshness.NEVER_FETCHED && nowMs - fetchedAtMs > HARD_TTL_MS;
    }

    /**
     * A forward move made here. It stands over later fetches until one shows the order at this
     * status or beyond, or no longer lists it.
     *
     * @return false when the order is not in the queue
     */
    public synchronized boolean applyLocalStatus(String orderId, int status) {
        if (!replace(orderId, status)) {
            return false;
        }
        aheadOfServer.put(orderId, status);
        return true;
    }

    /** A backward move made here, applied as asked. */
    public synchronized void applyLocalStatusBackwards(String orderId, int status) {
        aheadOfServer.remove(orderId);
        replace(orderId, status);
    }

    /** Puts an order back at the given status, after an undone handover. */
    public synchronized void reinstate(QueueOrder order, int status) {
        aheadOfServer.remove(order.getOrderId());
        removeOrder(order.getOrderId());
        orders.add(withStatus(order, status, System.currentTimeMillis()));
        sort();
    }

    /** Takes an order off the queue, after a void. */
    public synchronized void remove(String orderId) {
        aheadOfServer.remove(orderId);
        removeOrder(orderId);
    }

    private boolean replace(String orderId, int status) {
        int i = indexOf(orderId);
        if (i < 0) {
            return false;
        }
        orders.set(i, withStatus(orders.get(i), status, System.currentTimeMillis()));
        return true;
    }

    private void removeOrder(String orderId) {
        int i = indexOf(orderId);
        if (i >= 0) {
            orders.remove(i);
        }
    }

    private int indexOf(String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getOrderId().equals(orderId)) {
                return i;
            }
        }
        return -1;
    }

    private void sort() {
        orders.sort(Comparator.comparingLong(QueueOrder::getPlacedAtMs));
    }

    private static QueueOrder withStatus(QueueOrder o, int status, long sinceMs) {
        return new QueueOrder(o.getOrderId(), o.getPickupCode(), o.getGuestName(), status,
                o.getPlacedAtMs())
                .withTimings(sinceMs, o.getTimings())
                .withItems(o.getItems());
    }
}
