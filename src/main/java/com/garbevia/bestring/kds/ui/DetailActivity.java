package com.garbevia.bestring.kds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The detail screen for one queued order: pickup code, guest, state, line items, the status
 * actions and void.
 *
 * <p>The screen repaints every second from the queue store and closes itself once the order has
 * left the queue or has been handed over.
 */
public class DetailActivity extends AppCompatActivity {

    /** The order's id; the queue is the source of every field this screen paints. */
    public static final String EXTRA_ORDER_ID = "orderId";

    /** The repaint interval, which also drives the elapsed timer. */
    private static final long TICK_MS = 1000L;

    private String orderId;
    private QueueStore store;
    private DetailPresenter presenter;
    private Chrome chrome;

    private TextView code;
    private TextView guestName;
    private TextView state;
    private TextView position;
    private TextView elapsed;
    private TextView orderedAt;
    private TextView itemCount;
    private LinearLayout items;
    private Button primary;
    private Button secondary;
    private Button voidButton;
    private TextView voidBlocked;

    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Each run paints once and then schedules the next, so the loop keeps going only while this
     * runnable stays queued on the main looper.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            // Rescheduling after the paint keeps one pending tick at a time; a paint that calls
            // finish() still queues the next tick, which onPause then removes.
            ticker.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        store = QueueActivity.QueueHolder.store();
        presenter = new DetailPresenter(NetworkMonitor.table());

        code = findViewById(R.id.detailCode);
        guestName = findViewById(R.id.detailName);
        state = findViewById(R.id.detailState);
        position = findViewById(R.id.detailPosition);
        elapsed = findViewById(R.id.detailElapsed);
        orderedAt = findViewById(R.id.detailOrderedAt);
        itemCount = findViewById(R.id.detailItemCount);
        items = findViewById(R.id.detailItems);
        primary = findViewById(R.id.detailPrimary);
        secondary = findViewById(R.id.detailSecondary);
        voidButton = findViewById(R.id.detailVoid);
        voidBlocked = findViewById(R.id.detailVoidBlocked);

        chrome = new Chrome(this, store);
        chrome.showBackToQueue(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop with an immediate paint rather than waiting a full interval after the
        // screen returns.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the handler would keep repainting, and could call finish(), while the
        // screen is not in front.
        ticker.removeCallbacks(tick);
    }

    /**
     * The order as the store holds it now, looked up again on every tick; null once it has left
     * the queue.
     */
    private QueueOrder currentOrder() {
        // A linear scan on every tick; it compares the stored id against this order's id, so the
        // extra must be present or this throws on the first order.
        for (QueueOrder o : store.getOrders()) {
            if (o.getOrderId().equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    private void render() {
        long now = System.currentTimeMillis();
        chrome.render(now);

        // Looked up fresh each tick, so changes made by polls or the write thread show within one
        // interval.
        QueueOrder order = currentOrder();
        if (order == null) {
            // The order left the queue while this screen was open.
            KdsLog.info("detail", "order " + orderId + " is no longer in the queue; closing");
            finish();
            return;
        }
        if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
            // A handed-over order cannot be advanced any further from here.
            KdsLog.info("detail", "order " + orderId + " was handed over; returning to the queue");
            finish();
            return;
        }

        code.setText(order.getPickupCode());
        guestName.setText(order.getGuestName());
        state.setText(stateLabel(order));
        // Taken from a second call to getOrders(); if the list changed since the lookup, indexOf
        // gives -1 and the label reads "0".
        int index = store.getOrders().indexOf(order);
        position.setText(getString(R.string.kds_number_in_line,
                DetailPresenter.positionLabel(index)));
        elapsed.setText(QueuePresenter.formatElapsed(order.elapsedMs(now)));
        orderedAt.setText(getString(R.string.kds_ordered_at, clockTime(order.getPlacedAtMs())));

        // Counts units, not rows: two rows of quantity 2 and 3 give 5 and the plural string.
        int n = DetailPresenter.itemCount(order);
        itemCount.setText(getString(n == 1 ? R.string.kds_item_count : R.string.kds_item_count_plural, n));

        renderItems(order);
        renderActions(order, now);
    }

    /** One row per line item, separated by hairline rules. */
    private void renderItems(QueueOrder order) {
        // Rebuilt from scratch each tick, so rows never pile up across repaints.
        items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<LineItem> lineItems = order.getItems();
        for (int i = 0; i < lineItems.size(); i++) {
            LineItem item = lineItems.get(i);
            View row = inflater.inflate(R.layout.item_detail_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty)).setText(getString(R.string.kds_qty, item.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(item.getName());
            TextView modifiers = row.findViewById(R.id.lineModifiers);
            if (item.getModifiers().isEmpty()) {
                modifiers.setVisibility(View.GONE);
            } else {
                modifiers.setVisibility(View.VISIBLE);
                modifiers.setText(join(item.getModifiers()));
            }
            items.addView(row);

            // A rule goes only between rows: three items get two rules, one item gets none.
            if (i < lineItems.size() - 1) {
                View rule = new View(this);
                rule.setBackgroundColor(ContextCompat.getColor(this, R.color.kds_field));
                items.addView(rule, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.kds_hairline)));
            }
        }
    }

    /** Binds the two status buttons and the void button, with the reason void is blocked. */
    private void renderActions(final QueueOrder order, long now) {
        // Both actions are chosen from the status as painted this tick, and the click listeners
        // capture this same order object.
        final DetailPresenter.Advance primaryAdvance = presenter.primary(order);
        final DetailPresenter.Advance secondaryAdvance = presenter.secondary(order);

        bindAdvance(primary, primaryAdvance, order);
        bindAdvance(secondary, secondaryAdvance, order);

        // Hand-over gets the ready accent; every other primary action keeps the plain large button.
        boolean handOver = primaryAdvance == DetailPresenter.Advance.HAND_IT_OVER;
        primary.setBackgroundResource(handOver ? R.drawable.bg_button_ready : R.drawable.bg_button_lg);
        primary.setTextColor(ContextCompat.getColor(this,
                handOver ? R.color.kds_ready_ink : R.color.kds_paper));

        DetailPresenter.VoidBlock block = presenter.voidBlock(order, now);
        // Dimmed and disabled together, so a blocked void shows its reason instead of opening the
        // sheet.
        voidButton.setEnabled(block == null);
        voidButton.setAlpha(block == null ? 1f : 0.5f);
        if (block == null) {
            voidBlocked.setVisibility(View.GONE);
        } else {
            voidBlocked.setVisibility(View.VISIBLE);
            // Any block other than the cloud one is the picked-up case, since the presenter has
            // only the two reasons.
            voidBlocked.setText(block == DetailPresenter.VoidBlock.CLOUD_UNREACHABLE
                    ? R.string.kds_void_blocked_cloud : R.string.kds_void_blocked_picked_up);
        }
        voidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoidSheet.show(DetailActivity.this, order, new VoidSheet.OnVoided() {
                    @Override
                    public void voided() {
                        // Take it off the queue at once and record the void.
                        store.remove(order.getOrderId());
                        Telemetry.logger().log(EventAction.ORDER_VOIDED, System.currentTimeMillis(),
                                "{\"orderId\":\"" + order.getOrderId() + "\"}");
                        finish();
                    }
                });
            }
        });
    }

    private void bindAdvance(Button button, final DetailPresenter.Advance advance, final QueueOrder order) {
        // NONE hides the button, so a picked-up order shows neither action.
        if (advance == DetailPresenter.Advance.NONE) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(labelFor(advance));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advance == DetailPresenter.Advance.HAND_IT_OVER) {
                    // Hand-over is not a status advance; it opens the pickup screen.
                    startActivity(new Intent(DetailActivity.this, PickupActivity.class)
                            .putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
                    return;
                }
                // Only status steps reach here; statusFor returns -1 for hand-over and NONE, and
                // advanceTo ignores that.
                advanceTo(order, DetailPresenter.statusFor(advance));
            }
        });
    }

    /**
     * Move one step, in whichever direction it points.
     *
     * <ul>
     *   <li><b>Forward</b> goes through the tap writer on the write thread.</li>
     *   <li><b>Backward</b> patches the local cache at once, repaints, and then sends the status
     *       to the server on the write thread.</li>
     * </ul>
     */
    private void advanceTo(final QueueOrder order, final int toStatus) {
        // Guards against the -1 that statusFor gives for actions that write no status.
        if (toStatus < 0) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Read on the main thread when tapped, so the write carries the clerk signed in at that
        // moment.
        final long userId = clerkId();

        // A higher number is a forward step, for example 0 to 2 on mark-ready; an equal or lower
        // number takes the backward path.
        if (toStatus > order.getFulfillmentStatus()) {
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    // Forward writes go only through the tap writer; this method does not touch
                    // the local cache for them.
                    Writes.taps(DetailActivity.this).advanceTo(order, toStatus, userId, now);
                }
            });
            return;
        }

        // The cache is patched before the render so the screen shows the earlier state at once,
        // without waiting for the server.
        store.applyLocalStatusBackwards(order.getOrderId(), toStatus);
        render();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread, so a slow or failing call never stalls the repaint
                    // loop.
                    VendorApiHolder.get(DetailActivity.this).advance(order.getOrderId(), toStatus, userId);
                } catch (Exception e) {
                    // One attempt only; the next poll corrects the cache if this did not land.
                    KdsLog.warn("detail", "moving " + order.getOrderId() + " back to " + toStatus
                            + " did not reach the server; the next poll will correct it", e);
                }
            }
        });
    }

    /** The signed-in clerk's id, for the write's audit column; 0 when no clerk id can be read. */
    static long clerkId() {
        try {
            return Long.parseLong(SessionHolder.get().getClerkId());
        } catch (Exception e) {
            return 0L;
        }
    }

    private String stateLabel(QueueOrder order) {
        switch (presenter.stateLabel(order)) {
            case COOKING:
                return getString(R.string.kds_state_cooking);
            case READY_FOR_GUEST:
                return getString(R.string.kds_state_ready);
            case PICKED_UP:
                return getString(R.string.kds_state_picked_up);
            case NOT_STARTED:
            default:
                return getString(R.string.kds_state_not_started);
        }
    }

    private String labelFor(DetailPresenter.Advance advance) {
        switch (advance) {
            case MARK_READY:
                return getString(R.string.kds_mark_ready);
            case START_COOKING:
                return getString(R.string.kds_start_cooking);
            case BACK_TO_NEW:
                return getString(R.string.kds_back_to_new);
            case BACK_TO_COOKING:
                return getString(R.string.kds_back_to_cooking);
            case HAND_IT_OVER:
                return getString(R.string.kds_hand_it_over);
            case NONE:
            default:
                return "";
        }
    }

    /** A wall-clock time as the floor reads one ("10:42 am"); local time, for a human's clock. */
    static String clockTime(long placedAtMs) {
        // A fixed US locale keeps the "am"/"pm" markers the same on every device; the time zone is
        // still the device's own.
        return new SimpleDateFormat("h:mm a", Locale.US)
                .format(new Date(placedAtMs)).toLowerCase(Locale.US);
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                // Modifiers share one line, separated by a spaced middle dot; an empty list never
                // gets here.
                sb.append("  ·  ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
