package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.stubs.vendor.VendorStandIn;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tap's move: shown at once, sent after, and kept in the outbox while the server is away. */
@RunWith(RobolectricTestRunner.class)
public class StateTapHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CredentialStore credentials =
            new CredentialStore(app.getSharedPreferences("taps", 0));
    private final QueueStore store = new QueueStore();
    private final InMemoryTelemetryStore events = new InMemoryTelemetryStore(100);
    private final InMemoryOutboxStore outbox = new InMemoryOutboxStore();
    /**
     * Counts calls to the handler's change callback.
     */
    private final AtomicInteger changes = new AtomicInteger();

    private StateTapHandler handler(VendorApi api) {
        return new StateTapHandler(store, api, new EventLogger(events, new TelemetryGate(false)), outbox,
                changes::incrementAndGet);
    }

    @Test
    public void anUnsentMoveShowsAtOnceWaitsInTheOutboxAndIsDeliveredInOrderLater() throws IOException {
        QueueOrder order = new QueueOrder("o-1001", "K7Q2", "Sam", QueueOrder.PLACED, 1_000);
        store.onFetched(Arrays.asList(order), 2_000);
        StateTapHandler offline = handler(new VendorApi("http://127.0.0.1:1", credentials));

        // With the server unreachable the tap still returns true: the store shows PREPARING, the
        // callback has run once, one write is queued and ORDER_STARTED is logged.
        assertTrue(offline.advanceTo(order, QueueOrder.PREPARING, 7001, 3_000));
        assertEquals(QueueOrder.PREPARING, store.getOrders().get(0).getFulfillmentStatus());
        assertEquals(1, changes.get());
        assertEquals(1, outbox.size());
        assertEquals(EventAction.ORDER_STARTED, events.peek(1).get(0).getAction());
        // A move to a status that is not ahead of the current one is refused with false.
        assertFalse("not a forward move", offline.advanceTo(order, QueueOrder.PLACED, 7001, 3_000));

        // A second write is queued behind the first. The failed flush gives the first write one
        // attempt and stops there, so the second still has none.
        offline.enqueue(new PendingWrite("o-1001", QueueOrder.READY_FOR_PICKUP, 7001, 4_000));
        offline.flush();
        assertEquals("the pass stops at the first failure", 1, outbox.peekAll().get(0).getAttempts());
        assertEquals(0, outbox.peekAll().get(1).getAttempts());

        VendorStandIn vendor = new VendorStandIn(Paths.get("stubs/vendor/seed.json"));
        String url = app.getString(R.string.online_ordering_api_url);
        vendor.start(URI.create(url).getPort());
        try {
            VendorApi api = new VendorApi(url, credentials);
            api.enrol(101, 9001, 7001, "tap-tablet");
            // A new handler over the same outbox delivers both queued writes in order, leaving the
            // outbox empty and the server at READY_FOR_PICKUP.
            handler(api).flush();
            assertEquals(0, outbox.size());
            for (QueueOrder fetched : api.fetchQueue()) {
                if (fetched.getOrderId().equals("o-1001")) {
                    assertEquals(QueueOrder.READY_FOR_PICKUP, fetched.getFulfillmentStatus());
                }
            }
        } finally {
            vendor.stop();
        }
    }

    @Test
    public void aWriteWhoseAttemptsAreSpentIsDroppedAndLogged() {
        StateTapHandler offline = handler(new VendorApi("http://127.0.0.1:1", credentials));
        offline.enqueue(new PendingWrite("o-1001", QueueOrder.PREPARING, 7001, 1_000));
        // MAX_ATTEMPTS minus one failed flushes keep the write; the next flush, the
        // MAX_ATTEMPTS-th failure, drops it and logs WRITE_ABANDONED.
        for (int i = 1; i < PendingWrite.MAX_ATTEMPTS; i++) {
            offline.flush();
        }
        assertEquals(1, outbox.size());
        offline.flush();
        assertEquals(0, outbox.size());
        TelemetryEvent abandoned = events.peek(1).get(0);
        assertEquals(EventAction.WRITE_ABANDONED, abandoned.getAction());
    }
}
