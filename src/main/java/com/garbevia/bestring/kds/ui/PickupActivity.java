/*
 * Hand-over screen for one order, found by the id passed in the intent. Each render looks the
 * order up again in the shared QueueStore and goes back to the queue if it is no longer there. It
 * has two modes, the code check and a no-code confirmation; the No code button switches between
 * them. While the screen is resumed, a main-thread ticker redraws the Chrome every second.
 * Confirming marks the order picked up on the write thread, puts the result in the UndoTray, and
 * returns to the queue without waiting.
 */
package com.garbevia.bestring.kds.ui;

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

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;

/**
 * The pickup screen: the clerk asks the guest for the pickup code and hands
 * the order over, or confirms a handover without a code.
 */
public class PickupActivity extends AppCompatActivity {

    /** Id of the order to hand over. */
    public static final String EXTRA_ORDER_ID = "orderId";

    /** How often the chrome is redrawn. */
    private static final long TICK_MS = 1000L;

    /**
     * The same store the queue screen uses, taken from QueueActivity.QueueHolder.
     */
    private QueueStore store;
    private Chrome chrome;

    /**
     * If the extra is missing this is null, so no order id equals it. The first render then finds
     * no order and closes the screen.
     */
    private String orderId;

    private TextView ask;
    private TextView code;
    private TextView guestName;
    private LinearLayout items;
    private TextView itemCount;
    private TextView warning;
    private Button confirm;
    private Button noCode;

    /**
     * Set when the guest has no code; the handover then asks the clerk to
     * confirm it under their own name.
     */
    private boolean withoutCode;

    /**
     * tick posts itself again every TICK_MS. onResume starts it and onPause removes it, so there
     * are no redraws while the screen is not in the foreground.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Only the Chrome redraws on each tick. The order section changes only when render
            // runs.
            chrome.render(System.currentTimeMillis());
            ticker.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pickup);
        // Keep the screen awake while the handover is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        store = QueueActivity.QueueHolder.store();

        ask = findViewById(R.id.pickupAsk);
        code = findViewById(R.id.pickupCode);
        guestName = findViewById(R.id.pickupName);
        items = findViewById(R.id.pickupItems);
        itemCount = findViewById(R.id.pickupItemCount);
        warning = findViewById(R.id.pickupWarning);
        confirm = findViewById(R.id.pickupConfirm);
        noCode = findViewById(R.id.pickupNoCode);

        // The Chrome is set up before the first render, which may close the screen right away.
        chrome = new Chrome(this, store);
        chrome.showBackToQueue(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueueActivity.returnTo(PickupActivity.this);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handOver();
            }
        });

        noCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNoCode();
            }
        });

        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the first redraw happens at once.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ticker.removeCallbacks(tick);
    }

    /**
     * A linear scan on every call, so render and handOver always see the store's current order,
     * not a copy kept by this screen.
     */
    private QueueOrder currentOrder() {
        for (QueueOrder o : store.getOrders()) {
            if (o.getOrderId().equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    private void render() {
        QueueOrder order = currentOrder();
        if (order == null) {
            // The order has left the queue; there is nothing left to hand
            // over, so go back.
            KdsLog.info("pickup", "order " + orderId
                    + " is no longer in the queue; closing");
            QueueActivity.returnTo(this);
            return;
        }

        guestName.setText(order.getGuestName());
        renderItems(order);

        // Code-check mode shows the pickup code and hides the warning.
        if (!withoutCode) {
            ask.setText(R.string.kds_ask_for_code);
            code.setVisibility(View.VISIBLE);
            code.setText(order.getPickupCode());
            warning.setVisibility(View.GONE);
            confirm.setText(R.string.kds_hand_it_over);
            noCode.setText(R.string.kds_no_code);
            return;
        }

        ask.setText(R.string.kds_no_code_ask);
        code.setVisibility(View.GONE);
        warning.setVisibility(View.VISIBLE);
        Session session = SessionHolder.get();
        // With no session, the warning is built with an empty clerk name.
        warning.setText(getString(R.string.kds_no_code_warning,
                session == null ? "" : session.getClerkName()));
        confirm.setText(R.string.kds_no_code_confirm);
        noCode.setText(R.string.kds_no_code_cancel);
    }

    /** Switches between the code check and the no-code confirmation. */
    private void toggleNoCode() {
        withoutCode = !withoutCode;
        KdsLog.info("pickup", withoutCode
                ? "guest has no code; asking for confirmation"
                : "back to the code check");
        render();
    }

    /** Lists every line of the order and the total item count. */
    private void renderItems(QueueOrder order) {
        // render runs again on each toggle, so the old rows are cleared before new ones are added.
        items.removeAllViews();

        List<LineItem> lines = order.getItems();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (LineItem line : lines) {
            View row = inflater.inflate(R.layout.item_pickup_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty))
                    .setText(String.valueOf(line.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(line.getName());
            items.addView(row);
        }

        // Quantities are summed across all lines. For example, lines of 2 and 1 give 3 and the
        // plural string; a single line of 1 gives the singular string. A total of 0 also uses the
        // plural string.
        int total = 0;
        for (LineItem line : lines) {
            total += line.getQuantity();
        }
        itemCount.setText(getString(total == 1 ? R.string.kds_item_count
                        : R.string.kds_item_count_plural, total));
    }

    /**
     * Marks the order picked up on the write thread and returns to the
     * queue.
     */
    private void handOver() {
        // If the order has left the queue since the last render, the tap does nothing.
        QueueOrder order = currentOrder();
        if (order == null) {
            return;
        }
        KdsLog.info("pickup", "handed over " + order.getPickupCode()
                + (withoutCode ? " WITHOUT a code" : ""));
        // The timestamp and clerk id are taken on the UI thread at the moment of the tap, before
        // the work is handed off.
        final long now = System.currentTimeMillis();
        final long userId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                // The queue's undo tray offers it back until the deadline markPickedUp gives.
                UndoTray.add(order, Writes.pickups(PickupActivity.this).markPickedUp(order, userId, now));
            }
        });
        // Returns to the queue at once; the write may still be running.
        QueueActivity.returnTo(this);
    }
}
