package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** One order's detail, opened from its ticket: what it shows and the moves it offers by status. */
public class DetailJobTest extends AtTheGrill {

    @Test
    public void theDetailShowsTheOrderMovesItBothWaysAndClosesWhenItLeaves() throws IOException {
        ActivityController<QueueActivity> queue = polledQueue();
        KdsHost.readNetwork(app);
        // The click starts the detail through an intent, which is captured and built here; the
        // queue is paused first, as a switch of screens would do.
        ticket(queue.get(), 2).findViewById(R.id.ticketBody).performClick();
        Intent toDetail = shadowOf(queue.get()).getNextStartedActivity();
        queue.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, toDetail).setup().get();

        assertEquals("K7Q2", text(detail, R.id.detailCode));
        assertEquals("Sam", text(detail, R.id.detailName));
        // K7Q2 is third in the oldest-first queue.
        assertEquals("Number 3 in line", text(detail, R.id.detailPosition));
        assertTrue(text(detail, R.id.detailOrderedAt).startsWith("Ordered at "));
        assertEquals("3 items", text(detail, R.id.detailItemCount));
        LinearLayout items = detail.findViewById(R.id.detailItems);
        // The index-2 child is the second item's row, which has no modifiers.
        assertEquals("two rows and the rule between them", 3, items.getChildCount());
        assertEquals("2×", text(items.getChildAt(0), R.id.lineQty));
        assertEquals("no onion  ·  extra pickles", text(items.getChildAt(0), R.id.lineModifiers));
        assertEquals(View.GONE, items.getChildAt(2).findViewById(R.id.lineModifiers).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.queueCounts).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.backToQueue).getVisibility());
        // Void is offered while the cloud link is known to be good, and held back with its reason
        // once the readings find it down.
        assertTrue(detail.findViewById(R.id.detailVoid).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.detailVoidBlocked).getVisibility());
        stopVendorNow();
        // Each round takes a reading and advances a second, until the detail disables void.
        KdsHost.waitFor(() -> {
            KdsHost.readNetwork(app);
            nextSecond();
            return !detail.findViewById(R.id.detailVoid).isEnabled();
        });
        assertEquals(app.getString(R.string.kds_void_blocked_cloud), text(detail, R.id.detailVoidBlocked));
        startVendor();

        // Arguments are the state label, then the primary and secondary buttons; a new order
        // offers "mark ready" and "start cooking".
        expect(detail, R.string.kds_state_not_started, R.string.kds_mark_ready, R.string.kds_start_cooking);
        detail.findViewById(R.id.detailSecondary).performClick();
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.PREPARING);
        nextSecond();
        expect(detail, R.string.kds_state_cooking, R.string.kds_mark_ready, R.string.kds_back_to_new);

        // A backward move shows at once, then reaches the stand-in.
        detail.findViewById(R.id.detailSecondary).performClick();
        expect(detail, R.string.kds_state_not_started, R.string.kds_mark_ready, R.string.kds_start_cooking);
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.PLACED);

        // From new, the primary button goes straight to ready.
        detail.findViewById(R.id.detailPrimary).performClick();
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.READY_FOR_PICKUP);
        nextSecond();
        expect(detail, R.string.kds_state_ready, R.string.kds_hand_it_over, R.string.kds_back_to_cooking);
        detail.findViewById(R.id.detailSecondary).performClick();
        expect(detail, R.string.kds_state_cooking, R.string.kds_mark_ready, R.string.kds_back_to_new);
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.PREPARING);

        detail.findViewById(R.id.detailPrimary).performClick();
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.READY_FOR_PICKUP);
        nextSecond();
        // On a ready order the primary button opens PickupActivity with the order id instead of
        // changing the status.
        detail.findViewById(R.id.detailPrimary).performClick();
        Intent toPickup = shadowOf(detail).getNextStartedActivity();
        assertEquals(PickupActivity.class.getName(), toPickup.getComponent().getClassName());
        assertEquals("o-1001", toPickup.getStringExtra("orderId"));

        // Handed over on another tablet: the next poll takes it off the queue and the detail closes.
        VendorApiHolder.get(app).advance("o-1001", QueueOrder.PICKED_UP, 7001);
        KdsHost.fireNextAlarm(app);
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> {
            nextSecond();
            return detail.isFinishing();
        });
    }

    /**
     * Compares the three labels against string resources, so the checks follow the app's wording.
     */
    private void expect(DetailActivity detail, int state, int primary, int secondary) {
        assertEquals(app.getString(state), text(detail, R.id.detailState));
        assertEquals(app.getString(primary), text(detail, R.id.detailPrimary));
        assertEquals(app.getString(secondary), text(detail, R.id.detailSecondary));
    }

    /** The detail repaints once a second. */
    private static void nextSecond() {
        // Advances the main looper's clock one second, running whatever was posted for that time,
        // the repaint included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
