package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules of the void pad, held apart from every view: which lines are
 * selected, the reason, and the stage of the flow.
 */
public class VoidPresenter {

    public enum Reason {
        OUT_OF_THIS_ITEM, MADE_IN_ERROR, GUEST_CHANGED_THEIR_MIND, GUEST_NEVER_CAME
    }

    public enum Stage { PICK, CONFIRM, APPROVE }

    private final QueueOrder order;
    /**
     * Insertion order is kept, so idsToSend lists ids in the order they were picked. Being a set,
     * it holds each id once.
     */
    private final Set<Long> selected = new LinkedHashSet<>();

    private Stage stage = Stage.PICK;
    private Reason reason;

    public VoidPresenter(QueueOrder order) {
        this.order = order;
    }

    public QueueOrder getOrder() {
        return order;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public boolean isSelected(long orderItemId) {
        return selected.contains(orderItemId);
    }

    public void toggle(long orderItemId) {
        // remove returns false when the id was absent, so one call both deselects and selects.
        if (!selected.remove(orderItemId)) {
            selected.add(orderItemId);
        }
    }

    /** Clears the selection when every line is selected, otherwise selects every line. */
    public void toggleWholeOrder() {
        if (isWholeOrder()) {
            selected.clear();
            return;
        }
        selected.clear();
        for (LineItem line : order.getItems()) {
            selected.add(line.getOrderItemId());
        }
    }

    /** Is every line on the order selected, which is what selecting all means here. */
    public boolean isWholeOrder() {
        List<LineItem> lines = order.getItems();
        // An order with no lines is never whole. A selected id that is no longer on the order does
        // not stand in for a line that is.
        for (LineItem line : lines) {
            if (!selected.contains(line.getOrderItemId())) return false;
        }
        return !lines.isEmpty();
    }

    public int selectedCount() {
        return selected.size();
    }

    /** The total quantity across the selected lines. */
    public int selectedUnits() {
        int units = 0;
        for (LineItem line : order.getItems()) {
            if (selected.contains(line.getOrderItemId())) {
                // Sums quantities, e.g. lines of 2 and 3 give 5. Ids not on the order add nothing.
                units += line.getQuantity();
            }
        }
        return units;
    }

    public List<LineItem> selectedLines() {
        List<LineItem> out = new ArrayList<>();
        for (LineItem line : order.getItems()) {
            if (selected.contains(line.getOrderItemId())) {
                out.add(line);
            }
        }
        return out;
    }

    /** An empty list means the whole order; otherwise the selected item ids. */
    public List<Long> idsToSend() {
        // A whole-order void sends an empty list, so the receiver has to read empty as all lines.
        if (isWholeOrder()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(selected);
    }

    /** At least one line is picked and a reason is chosen. */
    public boolean isReady() {
        // The stage is not checked here.
        return !selected.isEmpty() && reason != null;
    }
}
