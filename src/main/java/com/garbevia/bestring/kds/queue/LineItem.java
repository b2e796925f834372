/*
 * Holds one order line; the constructor turns a null name into an empty string and a null modifier
 * list into an empty list, so the getters never return null.
 */
package com.garbevia.bestring.kds.queue;

import java.util.Collections;
import java.util.List;

/** One line of an order: how many of what, plus its modifier labels. */
public class LineItem {
    private final long orderItemId;
    private final int quantity;
    private final String name;
    private final List<String> modifiers;

    public LineItem(long orderItemId, int quantity, String name, List<String> modifiers) {
        this.orderItemId = orderItemId;
        this.quantity = quantity;
        this.name = name == null ? "" : name;
        // This is a read-only view, not a copy, so later changes to the caller's list still show
        // here.
        this.modifiers = modifiers == null ? Collections.emptyList() : Collections.unmodifiableList(modifiers);
    }

    public long getOrderItemId() { return orderItemId; }
    public int getQuantity() { return quantity; }
    public String getName() { return name; }
    public List<String> getModifiers() { return modifiers; }
}
