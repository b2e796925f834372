/*
 * Shows a dialog for finding an order in one of two ways: by typing a pickup code on an on-screen
 * keypad and looking it up through the vendor API, or by listing the local queue sorted by guest
 * name. show inflates the sheet and sizes its window, then hands everything to a Controller, which
 * holds the typed code and the active tab as shared state. A completed code starts a lookup on a
 * worker thread, and its result is posted back to the UI thread. There the result is dropped if
 * the tab or the entry changed in the meantime. Tapping any result row dismisses the dialog and
 * opens DetailActivity for that order's id.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Find an order on the wall (Find my order).
 *
 * <p><b>By code</b> types a pickup code on a keypad and looks it up through the
 * vendor API. The keypad leaves out characters that are easy to confuse: no
 * {@code 0} or {@code O}, no {@code 1} or {@code I}/{@code L}.
 *
 * <p><b>By name</b> lists the orders of the local queue alphabetically by guest
 * name (no query).
 *
 * <p>Builds the keypad programmatically and runs the lookup off the main thread.
 */
public class FindOrderSheet {

    private FindOrderSheet() {}

    public static void show(@NonNull final Activity activity, @NonNull final QueueStore store) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the window size is set explicitly below rather than
        // taken from the layout root.
        final View content = LayoutInflater.from(activity).inflate(R.layout.sheet_find, null);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // When there is no window, the dialog keeps the default dialog background and size.
        if (window != null) {
            // Replaces the default dialog window background with a transparent one, so only the
            // inflated content draws.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The Controller looks up its views in content, which is already inflated here; start()
        // ends by showing the dialog.
        new Controller(activity, dialog, content, store).start();
    }

    /**
     * Owns every view reference and the per-dialog state; it stays alive through the listeners it
     * installs on those views.
     */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final View content;
        private final QueueStore store;
        private final LinearLayout cells;
        private final LinearLayout keypad;
        private final LinearLayout results;
        private final TextView hint;
        private final Button byCode;
        private final Button byName;
        private final Button delete;

        /**
         * Characters entered so far; an empty string means nothing is typed. It is extended only
         * through PickupCode.normalise, shortened by the delete key, and reset when the code tab
         * is selected.
         */
        private String typed = "";
        /**
         * True while the code tab is active; stillWanted reads it together with typed to discard
         * lookups that are no longer current.
         */
        private boolean codeTab = true;

        Controller(Activity activity, Dialog dialog, View content, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.content = content;
            this.store = store;
            this.cells = content.findViewById(R.id.findCells);
            this.keypad = content.findViewById(R.id.findKeypad);
            this.results = content.findViewById(R.id.findResults);
            this.hint = content.findViewById(R.id.findHint);
            this.byCode = content.findViewById(R.id.findByCode);
            this.byName = content.findViewById(R.id.findByName);
            this.delete = content.findViewById(R.id.findDelete);
        }

        /**
         * The code tab is the starting state, but setTab is not called here, so the tab buttons
         * keep the styling given in the layout until the first tap.
         */
        void start() {
            buildKeypad();
            renderCells();
            content.findViewById(R.id.findClose).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            byCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setTab(true); }
            });
            byName.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setTab(false); }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Delete does nothing on an empty entry. Otherwise it removes the last
                    // character and clears the results, because they belonged to the longer code.
                    // The entry then no longer equals any in-flight code, so that lookup's result
                    // is dropped.
                    if (typed.isEmpty()) return;
                    typed = typed.substring(0, typed.length() - 1);
                    results.removeAllViews();
                    renderCells();
                }
            });
            dialog.show();
        }

        /**
         * Selecting the code tab clears the entry, even when that tab was already active.
         * Selecting the name tab sets codeTab to false. Either way, a pending code lookup fails
         * stillWanted and its result is discarded.
         */
        private void setTab(boolean code) {
            codeTab = code;
            results.removeAllViews();
            byCode.setBackgroundResource(code ? R.drawable.bg_button_ink : R.drawable.bg_button_outline);
            byCode.setTextColor(color(code ? R.color.kds_paper : R.color.kds_ink2));
            byName.setBackgroundResource(code ? R.drawable.bg_button_outline : R.drawable.bg_button_ink);
            byName.setTextColor(color(code ? R.color.kds_ink2 : R.color.kds_paper));
            cells.setVisibility(code ? View.VISIBLE : View.GONE);
            keypad.setVisibility(code ? View.VISIBLE : View.GONE);
            delete.setVisibility(code ? View.VISIBLE : View.GONE);
            // Hidden here for the name tab, but renderNameList makes the hint visible again with
            // its own text.
            hint.setVisibility(code ? View.VISIBLE : View.GONE);
            if (code) {
                typed = "";
                renderCells();
                hint.setText(R.string.kds_find_hint);
            } else {
                renderNameList();
            }
        }

        /** Local list, sorted by guest name. */
        private void renderNameList() {
            results.removeAllViews();
            // Collections.sort reorders the list that getOrders returns. compareToIgnoreCase puts
            // "anna" before "Ben", whereas plain compareTo would put "Ben" first because uppercase
            // letters sort lower.
            List<QueueOrder> list = store.getOrders();
            Collections.sort(list, new Comparator<QueueOrder>() {
                @Override public int compare(QueueOrder a, QueueOrder b) {
                    return a.getGuestName().compareToIgnoreCase(b.getGuestName());
                }
            });
            // With an empty queue, no rows are added and the hint reports that there are no open
            // orders.
            if (list.isEmpty()) {
                hint.setVisibility(View.VISIBLE);
                hint.setText(R.string.kds_find_no_open_orders);
                return;
            }
            // keyFirst false puts the guest name in the label and the pickup code in the value.
            for (QueueOrder order : list) addResultRow(order, false);
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.kds_find_by_name_all);
        }

        // ---- code entry -------------------------------------------------

        private void renderCells() {
            // Rebuilds every cell on each call: PickupCode.LENGTH cells in total. With two
            // characters typed, cells 0 and 1 show them and any later cell shows a dot in the hair
            // colour.
            cells.removeAllViews();
            int cell = activity.getResources().getDimensionPixelSize(R.dimen.kds_cell);
            int gap = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            for (int i = 0; i < PickupCode.LENGTH; i++) {
                TextView cellView = new TextView(activity);
                cellView.setBackgroundResource(R.drawable.bg_cell);
                cellView.setGravity(Gravity.CENTER);
                cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                cellView.setTypeface(cellView.getTypeface(), Typeface.BOLD);
                boolean filled = i < typed.length();
                cellView.setText(filled ? String.valueOf(typed.charAt(i)) : "·");
                cellView.setTextColor(color(filled ? R.color.kds_ink : R.color.kds_hair));
                // Cells are squares of the kds_cell size, with the gap placed only between cells
                // and never before the first.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
                if (i > 0) lp.leftMargin = gap;
                cells.addView(cellView, lp);
            }
        }

        /** 8 tiles per row across, wrapping to fill the grid across rows. */
        private void buildKeypad() {
            // Clearing first makes a repeated call rebuild the keypad rather than append a second
            // copy. A new row starts at indexes 0, 8, 16, and so on; a 20-character alphabet, for
            // example, gives rows of 8, 8 and 4.
            keypad.removeAllViews();
            final int perRow = 8;
            LinearLayout row = null;
            for (int i = 0; i < PickupCode.ALPHABET.length(); i++) {
                if (i % perRow == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The row spacing goes only between rows, not above the first.
                    if (i > 0) rp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
                    keypad.addView(row, rp);
                }
                char ch = PickupCode.ALPHABET.charAt(i);
                // The first key of each row (i % 8 == 0) gets no left gap.
                row.addView(key(ch, i % perRow > 0));
            }
        }

        private View key(final char ch, boolean leftGap) {
            TextView key = new TextView(activity);
            key.setBackgroundResource(R.drawable.bg_key);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            key.setTypeface(key.getTypeface(), Typeface.BOLD);
            key.setTextColor(color(R.color.kds_ink));
            key.setText(String.valueOf(ch));
            key.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { type(ch); }
            });
            // Zero width with weight 1 shares the row equally among its keys, so the keys of a
            // short last row come out wider than those of a full row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_key_height), 1f);
            if (leftGap) lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            key.setLayoutParams(lp);
            return key;
        }

        /**
         * Once the code is complete, further keys are ignored; only delete can change it. The
         * whole string passes through PickupCode.normalise, so typed holds that output rather than
         * the raw keys. A search starts on each transition to complete.
         */
        private void type(char ch) {
            if (PickupCode.isComplete(typed)) return;
            typed = PickupCode.normalise(typed + ch);
            renderCells();
            if (PickupCode.isComplete(typed)) search(typed);
        }

        // ---- search (off the main thread) -------------------------------

        private void search(final String code) {
            if (code == null || code.isEmpty()) return;
            // Old results are replaced by a searching message until the posted result arrives.
            results.removeAllViews();
            addMessage(activity.getString(R.string.kds_find_searching));
            // Each search gets its own named thread, and nothing cancels it; overlapping lookups
            // are filtered later by stillWanted on the UI thread.
            new Thread(new Runnable() {
                @Override public void run() {
                    final List<QueueOrder> found;
                    try {
                        // Any exception from obtaining the API or from lookup is logged and shown
                        // as the unreachable message, but only if the code is still wanted.
                        found = VendorApiHolder.get(activity).lookup(code);
                    } catch (Exception e) {
                        KdsLog.warn("find", "lookup for '" + code + "' failed", e);
                        post(new Runnable() {
                            @Override public void run() {
                                if (!stillWanted(code)) return;
                                results.removeAllViews();
                                addMessage(activity.getString(R.string.kds_find_unreachable));
                            }
                        });
                        return;
                    }
                    KdsLog.info("find", "lookup '" + code + "' matched " + found.size());
                    post(new Runnable() {
                        @Override public void run() { if (stillWanted(code)) renderResults(found); }
                    });
                }
            }, "KdsFind").start();
        }

        /** A lookup that lands after the tab or the entry changed is dropped. */
        private boolean stillWanted(String code) {
            // Runs on the UI thread, so it compares against the current entry and tab. Example: a
            // lookup starts for a complete code, then the user deletes one character, so typed is
            // shorter and the result is dropped. If the user deletes and retypes the same code,
            // both lookups match and each one renders.
            return codeTab && code.equals(typed);
        }

        private void renderResults(List<QueueOrder> found) {
            results.removeAllViews();
            // An empty result shows a no-match message instead of rows.
            if (found.isEmpty()) {
                addMessage(activity.getString(R.string.kds_find_no_match));
                return;
            }
            for (QueueOrder order : found) addResultRow(order, true);
        }

        /** Tapping a row opens that order's detail. */
        private void addResultRow(final QueueOrder order, boolean keyFirst) {
            // Inflated against results without attaching, so the row is added once below with
            // explicit layout params.
            View rowView = LayoutInflater.from(activity).inflate(R.layout.item_menu_row, results, false);
            ((TextView) rowView.findViewById(R.id.menuRowLabel))
                    .setText(keyFirst ? order.getPickupCode() : order.getGuestName());
            ((TextView) rowView.findViewById(R.id.menuRowValue))
                    .setText(keyFirst ? order.getGuestName() : order.getPickupCode());
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The sheet is dismissed before DetailActivity is started, with the order id
                    // as an extra.
                    dialog.dismiss();
                    activity.startActivity(new Intent(activity, DetailActivity.class)
                            .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first child get a top margin; both callers clear results before
            // adding rows.
            if (results.getChildCount() > 0)
                lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            results.addView(rowView, lp);
        }

        private void addMessage(String text) {
            TextView msg = new TextView(activity);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            msg.setTypeface(msg.getTypeface(), Typeface.BOLD);
            msg.setTextColor(color(R.color.kds_ink2));
            msg.setText(text);
            results.addView(msg);
        }

        /**
         * runOnUiThread runs the task at once when already on the UI thread, and queues it
         * otherwise.
         */
        private void post(Runnable r) { activity.runOnUiThread(r); }

        private int color(int id) {
            return ContextCompat.getColor(activity, id);
        }
    }
}
