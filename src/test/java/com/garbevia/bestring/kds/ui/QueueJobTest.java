/*
 * Drives the queue screen end to end. A signed-in clerk at the Grill resumes the screen, which
 * starts the poll service, and KdsHost runs that service and fires its alarms by hand. Ticket
 * actions change the screen at once and are written to the vendor. While the vendor is stopped,
 * writes wait in the Writes outbox and a stop band reports the lost link. The second test restarts
 * the process and checks that the last fetched queue, saved by QueueSnapshotStore, is shown until
 * a fetch lands.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.station.StationHolder;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The kitchen's main screen, signed in at the Grill, against the vendor stand-in. */
public class QueueJobTest extends AtTheGrill {

    @Test
    public void theQueueIsPolledShownAndWorkedOnlineAndOffline() throws IOException {
        // Before any poll, the bar already shows the event, clerk, station and admin badge, and
        // the list is empty.
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class, signIn()).setup().get();
        assertEquals("Winter Market · Ana Ruiz   DEVELOPMENT", text(queue, R.id.barEyebrow));
        assertEquals("Grill", text(queue, R.id.barLocation));
        assertEquals(View.VISIBLE, queue.findViewById(R.id.barAdminBadge).getVisibility());
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptyState).getVisibility());

        // Resuming started the poll service; the system runs it, and it polls.
        assertEquals(1, KdsHost.runStartedServices(app));
        RecyclerView list = queue.findViewById(R.id.queueList);
        // The wait covers both the four tickets and the new count, because the adapter and the
        // counts may update separately.
        KdsHost.waitFor(() -> list.getAdapter().getItemCount() == 4 && "2".equals(text(queue, R.id.newCountN)));
        assertEquals(View.GONE, queue.findViewById(R.id.emptyState).getVisibility());
        // Station and telemetry are read in the same cycle, so the wait lets them arrive before
        // the counts and tiles are checked.
        KdsHost.waitFor(() -> StationHolder.hasBeenRead() && !vendor.telemetry().isEmpty());
        assertEquals("1", text(queue, R.id.startedCountN));
        assertEquals("1", text(queue, R.id.readyCountN));
        assertEquals(app.getString(R.string.kds_area_flow), text(queue.findViewById(R.id.tileFlow), R.id.tileLabel));
        assertEquals("Oldest 15m", text(queue.findViewById(R.id.tileTimeliness), R.id.tileState));

        // In this data the tickets run ready, cooking, new: index 0 is RT9H, index 1 is cooking
        // and index 2 is K7Q2.
        View ready = ticket(queue, 0);
        assertEquals("RT9H", text(ready, R.id.ticketCode));
        assertEquals(app.getString(R.string.kds_action_hand_over), text(ready, R.id.ticketActionPrimary));
        assertEquals(View.GONE, ready.findViewById(R.id.ticketActionSecondary).getVisibility());
        // The primary action on a ready ticket opens pickup, and tapping the ticket body opens
        // detail, both for o-1003.
        ready.findViewById(R.id.ticketActionPrimary).performClick();
        assertOpened(queue, PickupActivity.class, "o-1003");
        ready.findViewById(R.id.ticketBody).performClick();
        assertOpened(queue, DetailActivity.class, "o-1003");
        View cooking = ticket(queue, 1);
        assertEquals(View.VISIBLE, cooking.findViewById(R.id.ticketFlag).getVisibility());
        assertEquals(View.VISIBLE, cooking.findViewById(R.id.ticketWorkingStripe).getVisibility());
        View fresh = ticket(queue, 2);
        assertEquals("3", text(fresh, R.id.ticketPos));
        assertEquals("K7Q2", text(fresh, R.id.ticketCode));
        assertEquals("Sam", text(fresh, R.id.ticketName));
        assertEquals("4m", text(fresh, R.id.ticketElapsed));
        assertEquals("2 × Cheeseburger  · no onion",
                ((TextView) ((ViewGroup) fresh.findViewById(R.id.ticketItems)).getChildAt(0)).getText().toString());
        assertEquals("3 items", text(fresh, R.id.ticketMore));

        // The service armed its next start; the alarm starts it again and it polls again.
        KdsHost.fireNextAlarm(app);
        assertEquals(1, KdsHost.runStartedServices(app));

        // Start: on screen at once, then at the stand-in.
        fresh.findViewById(R.id.ticketActionSecondary).performClick();
        KdsHost.waitFor(() -> "2".equals(text(queue, R.id.startedCountN)));
        KdsHost.waitFor(() -> statusAtVendor("o-1001") == QueueOrder.PREPARING);

        // Ready with the stand-in away: it stays on screen and waits in the outbox.
        stopVendorNow();
        // K7Q2 is still at index 2 and is now cooking, so its primary action marks it ready.
        ticket(queue, 2).findViewById(R.id.ticketActionPrimary).performClick();
        KdsHost.waitFor(() -> "2".equals(text(queue, R.id.readyCountN)) && Writes.pendingCount(app) == 1);
        // The ticket already offers hand-over while its write is still waiting in the outbox.
        assertEquals(app.getString(R.string.kds_action_hand_over), text(ticket(queue, 2), R.id.ticketActionPrimary));
        // The next poll fails, and the network readings find the link down: the stop band names it
        // and counts the waiting move.
        KdsHost.fireNextAlarm(app);
        assertEquals(1, KdsHost.runStartedServices(app));
        String internetDown = app.getString(R.string.kds_band_stop_title, app.getString(R.string.kds_link_internet));
        // The band depends on fresh network readings, so each pass takes them again until the
        // internet stop title shows.
        KdsHost.waitFor(() -> {
            KdsHost.readNetwork(app);
            return queue.findViewById(R.id.band).getVisibility() == View.VISIBLE
                    && internetDown.equals(text(queue, R.id.bandTitle));
        });
        assertTrue(text(queue, R.id.bandSub).endsWith(" 1 change(s) waiting to send."));
        // While the link is down, only tickets that are not ready show the stale rule.
        assertEquals("a ticket that is not ready marks the link down", View.VISIBLE,
                ticket(queue, 1).findViewById(R.id.ticketStaleRule).getVisibility());
        assertEquals(View.GONE, ticket(queue, 0).findViewById(R.id.ticketStaleRule).getVisibility());

        // Back again, the next poll cycle delivers it.
        startVendor();
        // Tapping the new count leads to one started poll service, which sends the waiting write.
        queue.findViewById(R.id.newCount).performClick();
        assertEquals(1, KdsHost.runStartedServices(app));
        KdsHost.waitFor(() -> Writes.pendingCount(app) == 0);
        assertEquals(QueueOrder.READY_FOR_PICKUP, statusAtVendor("o-1001"));
    }

    @Test
    public void afterARestartTheLastFetchedQueueShowsWithItsAgeUntilAFetchLands() throws Exception {
        // The same intent is reused after the restart, so that the second screen is signed in as
        // the first one was.
        Intent toQueue = signIn();
        ActivityController<QueueActivity> before = Robolectric.buildActivity(QueueActivity.class, toQueue).setup();
        KdsHost.runStartedServices(app);
        // A saved time above zero shows that a poll has stored a snapshot.
        KdsHost.waitFor(() -> savedAt() > 0);
        long savedAt = savedAt();
        before.pause().stop().destroy();

        // Stopping the vendor makes the first fetch after the restart fail, so the screen can show
        // only the saved snapshot.
        stopVendorNow();
        newProcess();
        QueueActivity after = Robolectric.buildActivity(QueueActivity.class, toQueue).setup().get();
        RecyclerView list = after.findViewById(R.id.queueList);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("RT9H", text(ticket(after, 0), R.id.ticketCode));
        QueueStore store = QueueActivity.QueueHolder.store();
        long now = System.currentTimeMillis();
        // The store's age is measured from the saved fetch time, so now minus the age equals that
        // time.
        assertEquals(savedAt, now - store.getAgeMs(now));
        assertTrue(store.isStale(savedAt + QueueStore.HARD_TTL_MS + 1));

        // The first fetch fails: the saved queue stays, and its age keeps counting.
        KdsHost.runStartedServices(app);
        // The failed fetch marks the freshness as failed but keeps the four saved orders on the
        // list.
        KdsHost.waitFor(() -> store.getFreshness() == QueueStore.Freshness.LAST_FETCH_FAILED);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    private long savedAt() {
        // The snapshot store is opened in try-with-resources, so it is closed after the single
        // read.
        try (QueueSnapshotStore snapshot = new QueueSnapshotStore(app)) {
            return snapshot.loadFetchedAtMs();
        }
    }

    private static void assertOpened(QueueActivity from, Class<?> screen, String orderId) {
        // Robolectric removes each started intent when it is read, so consecutive checks see the
        // activities in the order they were started.
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(orderId, opened.getStringExtra("orderId"));
    }
}
