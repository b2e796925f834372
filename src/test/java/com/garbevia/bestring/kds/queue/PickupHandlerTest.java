package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.stubs.vendor.VendorStandIn;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-over and its undo against the stand-in's answers, and the tray's window. */
@RunWith(RobolectricTestRunner.class)
public class PickupHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CredentialStore credentials = new CredentialStore(app.getSharedPreferences("pickups", 0));
    private final QueueStore store = new QueueStore();
    private final InMemoryOutboxStore outbox = new InMemoryOutboxStore();
    /**
     * ready is READY_FOR_PICKUP and fresh is PLACED, so only ready has a hand-over to take back.
     */
    private final QueueOrder ready = new QueueOrder("o-1003", "RT9H", "Lee", QueueOrder.READY_FOR_PICKUP, 1_000);
    private final QueueOrder fresh = new QueueOrder("o-1004", "B4WE", "Noor", QueueOrder.PLACED, 2_000);

    private PickupHandler handler(VendorApi api) {
        EventLogger telemetry = new EventLogger(new InMemoryTelemetryStore(10), new TelemetryGate(false));
        return new PickupHandler(store, Writes.sender(api), telemetry,
                new StateTapHandler(store, api, telemetry, outbox, () -> { }));
    }

    @Test
    public void eachUndoAnswerIsToldApartAndOnlyAnAcceptedOneReinstates() throws IOException {
        store.onFetched(Arrays.asList(ready, fresh), 3_000);
        // The stand-in with no time to take a hand-over back.
        Path seed = Files.createTempFile("seed", ".json");
        seed.toFile().deleteOnExit();
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/vendor/seed.json")), StandardCharsets.UTF_8)
                .replace("\"undoWindowSeconds\": 90", "\"undoWindowSeconds\": 0").getBytes(StandardCharsets.UTF_8));
        VendorStandIn vendor = new VendorStandIn(seed);
        String url = app.getString(R.string.online_ordering_api_url);
        vendor.start(URI.create(url).getPort());
        try {
            VendorApi api = new VendorApi(url, credentials);
            api.enrol(101, 9001, 7001, "pickup-tablet");
            PickupHandler pickups = handler(api);
            // fresh was never handed over, so undo reports NOTHING_TO_UNDO without changing
            // anything.
            assertEquals(PickupHandler.UndoResult.NOTHING_TO_UNDO, pickups.undo(fresh, 7001));

            // The returned deadline is the given now plus the local UNDO_WINDOW_MS (4000 plus the
            // window), not the server's window. The store drops from two orders to one.
            assertEquals(4_000 + PickupHandler.UNDO_WINDOW_MS, pickups.markPickedUp(ready, 7001, 4_000));
            assertEquals(1, store.getOrders().size());
            // The short sleep makes sure some time has passed, so the server's zero-second window
            // has closed.
            sleep(5);
            assertEquals(PickupHandler.UndoResult.TOO_LATE, pickups.undo(ready, 7001));
            assertEquals("a refused undo changes nothing here", 1, store.getOrders().size());
        } finally {
            vendor.stop();
        }

        // Nothing listens on loopback port 1, so every call from this handler fails to connect.
        PickupHandler offline = handler(new VendorApi("http://127.0.0.1:1", credentials));
        assertEquals(PickupHandler.UndoResult.UNREACHABLE, offline.undo(ready, 7001));
        // The offline hand-over still hides fresh at once. ready left in the first block, so the
        // store is now empty, and the PICKED_UP write is queued.
        offline.markPickedUp(fresh, 7001, 5_000);
        assertTrue("the unsent hand-over waits in the outbox", store.getOrders().isEmpty());
        assertEquals(QueueOrder.PICKED_UP, outbox.peekAll().get(0).getToStatus());
    }

    @Test
    public void theTrayOffersEachHandOverUntilItsTimeIsUpRoundingSecondsUp() {
        // UndoTray is static, so it is cleared first to keep entries from other tests out.
        UndoTray.clear();
        // The second argument is the time an entry expires. Adding ready again moves its expiry
        // from 61000 to 70000 instead of adding a second entry.
        UndoTray.add(ready, 61_000);
        UndoTray.add(fresh, 10_000);
        UndoTray.add(ready, 70_000);
        assertEquals("a second hand-over replaces the first", 2, UndoTray.entries(0).size());
        // Trace: 10000 ms left at 0 gives 10 seconds, and 999 ms left at 9001 rounds up to 1.
        assertEquals(10, UndoTray.secondsLeft(UndoTray.entries(0).get(0), 0));
        assertEquals(1, UndoTray.secondsLeft(UndoTray.entries(9_001).get(0), 9_001));
        // An entry is gone at its exact expiry time, so fresh, due at 10000, is missing at 10000.
        assertEquals(1, UndoTray.entries(10_000).size());
        assertEquals("B4WE is gone", "RT9H", UndoTray.entries(10_000).get(0).code);
        assertTrue(UndoTray.entries(70_000).isEmpty());
    }

    /**
     * Interruption is rethrown as AssertionError, so the test fails instead of continuing too
     * early.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
