/*
 * Follows a ready order from its queue ticket through the pickup screen to hand-over, then into
 * the undo tray and back. Robolectric does not launch the activities the app starts, so openPickup
 * and handOver read each started intent and drive the next activity's lifecycle by hand. The queue
 * controller is paused and stopped while the pickup screen is on top, then restarted with the
 * returning intent. UndoTray's entries are static and shared by both screens, so the queue can
 * show a hand-over that was recorded on the pickup screen.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Handing a ready order over from its ticket, and taking the hand-over back from the undo tray. */
public class HandOverJobTest extends AtTheGrill {

    @Test
    public void aHandOverLeavesTheQueueAndTheUndoTrayOffersItBack() {
        ActivityController<QueueActivity> queue = polledQueue();
        // The first ticket on the polled queue is the ready order RT9H for Lee, order o-1003.
        PickupActivity pickup = openPickup(queue);
        assertEquals(app.getString(R.string.kds_ask_for_code), text(pickup, R.id.pickupAsk));
        assertEquals("RT9H", text(pickup, R.id.pickupCode));
        assertEquals("Lee", text(pickup, R.id.pickupName));
        assertEquals("3 items", text(pickup, R.id.pickupItemCount));
        assertEquals("Hot dog", text(((LinearLayout) pickup.findViewById(R.id.pickupItems)).getChildAt(0), R.id.lineName));

        // The no-code toggle hides the pickup code and changes the warning and the confirm label.
        // The warning names Ana Ruiz. Tapping the toggle a second time restores the code and the
        // normal label.
        pickup.findViewById(R.id.pickupNoCode).performClick();
        assertEquals(View.GONE, pickup.findViewById(R.id.pickupCode).getVisibility());
        assertEquals(app.getString(R.string.kds_no_code_warning, "Ana Ruiz"), text(pickup, R.id.pickupWarning));
        assertEquals(app.getString(R.string.kds_no_code_confirm), text(pickup, R.id.pickupConfirm));
        pickup.findViewById(R.id.pickupNoCode).performClick();
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.pickupCode).getVisibility());
        assertEquals(app.getString(R.string.kds_hand_it_over), text(pickup, R.id.pickupConfirm));

        handOver(queue, pickup);
        // After the hand-over the vendor reports the order's status as -1.
        KdsHost.waitFor(() -> statusAtVendor("o-1003") == -1);
        LinearLayout tray = queue.get().findViewById(R.id.undoTray);
        assertEquals(1, tray.getChildCount());
        assertEquals("RT9H · Lee handed over", text(tray.getChildAt(0), R.id.undoText));
        // The undo countdown shows whole seconds, between 60s and 50s at this point.
        assertTrue(text(tray.getChildAt(0), R.id.undoTimer).matches("(60|5\\d)s"));
        RecyclerView list = queue.get().findViewById(R.id.queueList);
        // The queue's poll lands first, so it cannot bring back what the undo changes.
        long asked = System.currentTimeMillis();
        KdsHost.runStartedServices(app);
        QueueStore store = QueueActivity.QueueHolder.store();
        // The store's fetch time, worked out as now minus its age, must be at or after the moment
        // captured before the poll ran. This proves the fetch started after the hand-over, so the
        // queue shows three orders and no ready count.
        KdsHost.waitFor(() -> System.currentTimeMillis() - store.getAgeMs(System.currentTimeMillis()) >= asked
                && list.getAdapter().getItemCount() == 3 && "0".equals(text(queue.get(), R.id.readyCountN)));

        // Undo within the window: ready again, on screen and at the stand-in.
        tray.getChildAt(0).findViewById(R.id.undoAction).performClick();
        // The undo puts the order back in the queue and hides the emptied tray.
        KdsHost.waitFor(() -> tray.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 4);
        assertEquals("1", text(queue.get(), R.id.readyCountN));
        assertEquals(QueueOrder.READY_FOR_PICKUP, statusAtVendor("o-1003"));

        // A refused undo says why in its row, and keeps saying it while the tray counts down.
        handOver(queue, openPickup(queue));
        stopVendorNow();
        tray.getChildAt(0).findViewById(R.id.undoAction).performClick();
        KdsHost.waitFor(() -> app.getString(R.string.kds_undo_unreachable).equals(text(tray.getChildAt(0), R.id.undoText)));
        // Two seconds of main-looper time let the tray's countdown tick. The refusal text must
        // survive those ticks, and the undo button and timer stay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.kds_undo_unreachable), text(tray.getChildAt(0), R.id.undoText));
        assertEquals(View.GONE, tray.getChildAt(0).findViewById(R.id.undoAction).getVisibility());
        assertEquals(View.GONE, tray.getChildAt(0).findViewById(R.id.undoTimer).getVisibility());
    }

    /** Hand over on the first ticket, which opens the pickup screen over the queue. */
    private static PickupActivity openPickup(ActivityController<QueueActivity> queue) {
        // The ticket's primary action on a ready order starts PickupActivity. The test reads that
        // intent and builds the activity itself.
        ticket(queue.get(), 0).findViewById(R.id.ticketActionPrimary).performClick();
        Intent toPickup = shadowOf(queue.get()).getNextStartedActivity();
        // Pausing and stopping the queue mirrors it going behind the pickup screen, so that
        // handOver can restart it.
        queue.pause().stop();
        return Robolectric.buildActivity(PickupActivity.class, toPickup).setup().get();
    }

    /** Confirms on the pickup screen, which goes back to the queue, and the queue comes to the front. */
    private static void handOver(ActivityController<QueueActivity> queue, PickupActivity pickup) {
        pickup.findViewById(R.id.pickupConfirm).performClick();
        assertTrue(pickup.isFinishing());
        Intent back = shadowOf(pickup).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), back.getComponent().getClassName());
        // The tray entry may be written after the click returns, so the test waits for it before
        // bringing the queue back.
        KdsHost.waitFor(() -> !UndoTray.entries(System.currentTimeMillis()).isEmpty());
        // The return intent is delivered as a new intent, and the queue is then restarted and
        // resumed as if it came back to the front.
        queue.newIntent(back).restart().resume();
        KdsHost.waitFor(() -> queue.get().findViewById(R.id.undoTray).getVisibility() == View.VISIBLE);
    }
}
