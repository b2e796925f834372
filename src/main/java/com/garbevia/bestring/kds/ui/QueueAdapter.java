package com.garbevia.bestring.kds.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.ui.andon.HazardDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The kitchen's order tickets. Each card shows the order position (1, 2, 3 ...), the pickup code, the
 * elapsed time, the guest, an item summary and the ticket's action buttons.
 *
 * <p>This is a plain adapter driven by {@link #refresh} rather than an observed list; every refresh
 * rebinds the whole queue.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.TicketHolder> {

    /** A row in the queue was tapped or an action button pressed. */
    public interface OnTicketTapped {
        void onTicketTapped(QueueOrder order);
        /** Advance the ticket to {@code newStatus} (1 = in progress, 2 = ready). */
        void onTicketAdvanced(QueueOrder order, int newStatus);
        /** HAND OVER was tapped on a ready ticket. */
        void onTicketHandOver(QueueOrder order);
    }

    private static final float ITEM_TEXT_DP = 22f;

    private final QueuePresenter presenter;
    private final OnTicketTapped listener;
    private final List<QueueOrder> orders = new ArrayList<>();
    private long nowMs = System.currentTimeMillis();
    private AndonLevel connection = AndonLevel.OK;

    public QueueAdapter(QueuePresenter presenter, OnTicketTapped listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /**
     * Re-snapshots the queue from the presenter and rebinds. {@code connection} decides whether and in
     * which colour the stale rule shows on tickets that are not ready.
     */
    public void refresh(long nowMs, AndonLevel connection) {
        this.nowMs = nowMs;
        this.connection = connection;
        // The snapshot is copied into this list, so later changes in the store are not seen until
        // the next refresh.
        orders.clear();
        orders.addAll(presenter.visibleOrders());
        notifyDataSetChanged();
    }

    /**
     * Re-draws the time-shaped parts of the visible rows — the elapsed text and the normal/warn/alert
     * styling that follows from it — without a full rebind. Only rows currently on screen are touched.
     *
     * @return how many rows were actually redrawn
     */
    public int tickClocks(RecyclerView list, long nowMs) {
        this.nowMs = nowMs;
        int redrawn = 0;
        // Only attached children are walked. Rows scrolled off screen pick up the new time when
        // they are next bound.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder held = list.getChildViewHolder(list.getChildAt(i));
            if (held instanceof TicketHolder && applyClock((TicketHolder) held, nowMs)) {
                redrawn++;
            }
        }
        return redrawn;
    }

    /** Rebinds one holder's clock if its minute or its lateness band changed; reports whether it did. */
    private boolean applyClock(TicketHolder holder, long nowMs) {
        QueueOrder order = holder.order;
        // A holder not yet bound has no order and nothing to redraw.
        if (order == null) return false;
        long minute = order.elapsedMs(nowMs) / 60_000L;
        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        // Skips rows whose minute and band are unchanged, so a tick that falls inside the same
        // minute costs nothing. drawnMinutes starts at Long.MIN_VALUE, so a row's first check
        // always redraws.
        if (minute == holder.drawnMinutes && band == holder.drawnBand) return false;
        boolean ready = order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP;
        // Passes the same ink the full bind would use, so a clock-only redraw matches what
        // onBindViewHolder draws.
        bindElapsed(holder, order, ready, color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink));
        return true;
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_queue_ticket, parent, false);
        TicketHolder holder = new TicketHolder(v);
        // Listeners read holder.order when the tap happens, not when they are set up. A recycled
        // holder then acts on whichever order it shows now.
        holder.body.setOnClickListener(view -> {
            if (holder.order != null) listener.onTicketTapped(holder.order);
        });
        // Primary: hand over a ready ticket, otherwise mark it ready.
        holder.primary.setOnClickListener(view -> {
            QueueOrder o = holder.order;
            if (o == null) return;
            // A ready ticket is handed over. Any other status is moved to ready, which
            // skips in progress when pressed on an open ticket.
            if (o.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP) {
                listener.onTicketHandOver(o);
            } else {
                listener.onTicketAdvanced(o, QueueOrder.READY_FOR_PICKUP);
            }
        });
        // Secondary: start the ticket (move it to in progress).
        holder.secondary.setOnClickListener(view -> {
            if (holder.order == null) return;
            listener.onTicketAdvanced(holder.order, QueueOrder.PREPARING);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, int position) {
        QueueOrder order = orders.get(position);
        // The bound order is kept on the holder so that taps and clock ticks can reach it without
        // a position lookup.
        holder.order = order;

        boolean ready = order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP;
        boolean working = order.getFulfillmentStatus() == QueueOrder.PREPARING;

        holder.card.setBackgroundResource(ready ? R.drawable.bg_ticket_ready : R.drawable.bg_ticket);
        bindStaleRule(holder, ready);

        // --- Colours: ready tickets use the ready ink ----------------------------------------------
        int ink = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink);
        int secondaryInk = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink2);

        // --- Position badge -------------------------------------------------------------------------
        holder.position.setText(String.valueOf(position + 1));
        holder.position.setTextColor(secondaryInk);
        holder.position.setAlpha(ready ? 0.88f : 1f);

        // --- The pickup code, larger once ready -----------------------------------------------------
        holder.code.setText(order.getPickupCode());
        holder.code.setTextColor(ink);
        holder.code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ready ? 56f : 44f);
        // The code line's height is swapped together with its text size. requestLayout makes the
        // recycled row measure again.
        holder.code.getLayoutParams().height = holder.itemView.getResources()
                .getDimensionPixelSize(ready ? R.dimen.kds_code_line_ready : R.dimen.kds_code_line);
        holder.code.requestLayout();

        // --- Guest name: recedes once ready ---------------------------------------------------------
        holder.name.setText(order.getGuestName());
        holder.name.setTextColor(secondaryInk);
        holder.name.setAlpha(ready ? 0.88f : 1f);

        // --- Elapsed pill: normal/warn/alert styling ------------------------------------------------
        bindElapsed(holder, order, ready, ink);

        // --- Item summary ---------------------------------------------------------------------------
        bindItems(holder, order, ink, secondaryInk);

        // --- Flag: shown only while the ticket is in progress ---------------------------------------
        holder.flag.setVisibility(working ? View.VISIBLE : View.GONE);
        holder.flag.setTextColor(secondaryInk);

        // --- Hazard stripe marks an in-progress ticket ----------------------------------------------
        holder.workingStripe.setVisibility(working ? View.VISIBLE : View.GONE);
        // Both branches set the padding, because a recycled holder may still carry the 32dp inset
        // from an earlier in-progress ticket.
        if (working) {
            // Stripe spacing is 6dp scaled by density; at density 2 that is 12px.
            holder.workingStripe.setBackground(new HazardDrawable(
                    color(holder, R.color.kds_paper),
                    holder.itemView.getResources().getDisplayMetrics().density * 6f));
            // Nudge body padding past the stripe so text doesn't touch it.
            holder.body.setPadding((int) (holder.itemView.getResources().getDisplayMetrics().density * 32f),
                    holder.body.getPaddingTop(), holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        } else {
            holder.body.setPadding((int) (holder.itemView.getResources().getDisplayMetrics().density * 16f),
                    holder.body.getPaddingTop(), holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        }

        // --- Actions: one big primary; secondary offered only from OPEN ----------------------------
        bindActions(holder, order.getFulfillmentStatus(), ready);
    }

    /** The stale rule is hidden on ready tickets and while the connection is OK or off. */
    private void bindStaleRule(TicketHolder holder, boolean ready) {
        // Stale rule colours: WARN draws the warn colour. Any other level that is neither OK nor
        // OFF draws the alert colour.
        if (ready || connection == AndonLevel.OK || connection == AndonLevel.OFF) {
            holder.staleRule.setVisibility(View.GONE);
            return;
        }
        holder.staleRule.setVisibility(View.VISIBLE);
        holder.staleRule.setBackgroundResource(connection == AndonLevel.WARN
                ? R.color.kds_warn
                : R.color.kds_alert);
    }

    /** The elapsed badge: its text, and its background and colour by lateness band. */
    private void bindElapsed(TicketHolder holder, QueueOrder order, boolean ready, int ink) {
        long elapsedMs = order.elapsedMs(nowMs);
        holder.elapsed.setText(QueuePresenter.formatElapsed(elapsedMs));

        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        // Records what was drawn so applyClock can tell when the minute or band next changes.
        holder.drawnMinutes = elapsedMs / 60_000L;
        holder.drawnBand = band;
        switch (band) {
            case ALERT:
                // Ready tickets use the filled background for both ALERT and WARN, so their
                // lateness shows through text colour only.
                holder.elapsed.setBackgroundResource(ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_late);
                holder.elapsed.setTextColor(color(holder, ready ? R.color.kds_alert_text : R.color.kds_paper));
                break;
            case WARN:
                holder.elapsed.setBackgroundResource(ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_warn);
                holder.elapsed.setTextColor(ready ? color(holder, R.color.kds_ink) : ink);
                break;
            default:
                // The background is cleared explicitly so a recycled pill does not keep a late or
                // warn background.
                holder.elapsed.setBackground(null);
                holder.elapsed.setTextColor(ink);
                break;
        }
    }

    /** Item summary: one line per item, plus the order's item count when it has any. */
    private void bindItems(TicketHolder holder, QueueOrder order, int ink, int secondaryInk) {
        List<LineItem> items = order.getItems();
        bindItemLines(holder, items, ink);

        // The count comes from DetailPresenter.itemCount, not from items.size(). The pill is
        // hidden when the count is zero or less.
        int count = DetailPresenter.itemCount(order);
        holder.more.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        holder.more.setTextColor(secondaryInk);
        if (count > 0) {
            holder.more.setText(holder.itemView.getResources().getQuantityString(
                    R.plurals.kds_ticket_item_count, count, count));
        }
    }

    private void bindActions(TicketHolder holder, int status, boolean ready) {
        // Secondary is hidden first and shown again only for a new ticket, so recycled rows never
        // keep a stale START button.
        holder.secondary.setVisibility(View.GONE);

        holder.primary.setBackgroundResource(ready ? R.drawable.bg_action_ready : R.drawable.bg_action_ink);
        holder.primary.setTextColor(color(holder, ready ? R.color.kds_ready : R.color.kds_paper));

        if (ready) {
            holder.primary.setText(R.string.kds_action_hand_over);
            return;
        }
        if (status == QueueOrder.PLACED) {
            holder.secondary.setVisibility(View.VISIBLE);
            holder.secondary.setText(R.string.kds_action_start);
        }
        // Open and in-progress tickets both get the "ready" action.
        holder.primary.setText(R.string.kds_action_ready);
    }

    private void bindItemLines(TicketHolder holder, List<LineItem> items, int ink) {
        LinearLayout list = holder.items;
        // Grow the pool of line views as needed; rows beyond the data are hidden, not destroyed.
        while (list.getChildCount() < items.size()) {
            TextView line = new TextView(list.getContext());
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setIncludeFontPadding(false);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setTypeface(line.getTypeface(), Typeface.BOLD);
            line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ITEM_TEXT_DP);
            list.addView(line, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    list.getResources().getDimensionPixelSize(R.dimen.kds_item_line)));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = (TextView) list.getChildAt(i);
            // Extra pooled lines are hidden with GONE, so they take up no height.
            if (i >= items.size()) {
                line.setVisibility(View.GONE);
                continue;
            }
            LineItem it = items.get(i);
            StringBuilder sb = new StringBuilder()
                    .append(it.getQuantity()).append(" × ").append(it.getName());
            // Only the first modifier fits on the single line; any others are not shown.
            if (!it.getModifiers().isEmpty()) {
                sb.append("  · ").append(it.getModifiers().get(0));
            }
            line.setVisibility(View.VISIBLE);
            line.setText(sb.toString());
            line.setTextColor(ink);
        }
    }

    private static int color(TicketHolder holder, int res) {
        return ContextCompat.getColor(holder.itemView.getContext(), res);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class TicketHolder extends RecyclerView.ViewHolder {
        QueueOrder order;
        /** The elapsed minute last drawn; {@link Long#MIN_VALUE} until the row is first bound. */
        long drawnMinutes = Long.MIN_VALUE;
        /**
         * Null until first bound, which also forces the first clock check to redraw.
         */
        QueuePresenter.Timeliness drawnBand;
        final View card;
        final View body;
        final View workingStripe;
        final View staleRule;
        final TextView position;
        final TextView code;
        final TextView elapsed;
        final TextView name;
        final TextView flag;
        final TextView more;
        final LinearLayout items;
        final Button primary;
        final Button secondary;

        TicketHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ticketCard);
            body = itemView.findViewById(R.id.ticketBody);
            workingStripe = itemView.findViewById(R.id.ticketWorkingStripe);
            staleRule = itemView.findViewById(R.id.ticketStaleRule);
            position = itemView.findViewById(R.id.ticketPos);
            code = itemView.findViewById(R.id.ticketCode);
            elapsed = itemView.findViewById(R.id.ticketElapsed);
            name = itemView.findViewById(R.id.ticketName);
            flag = itemView.findViewById(R.id.ticketFlag);
            more = itemView.findViewById(R.id.ticketMore);
            items = itemView.findViewById(R.id.ticketItems);
            primary = itemView.findViewById(R.id.ticketActionPrimary);
            secondary = itemView.findViewById(R.id.ticketActionSecondary);
        }
    }
}
