package com.garbevia.bestring.kds.queue;

import android.content.Context;

import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process's writers: one background write thread, the tap handler and the pickup handler,
 * sharing the queue store, the API and one outbox.
 */
public final class Writes {

    /** Told after every local change to the queue, from whichever thread made it. */
    public interface Listener {
        void onLocalChange();
    }

    private static final ExecutorService WRITE_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "KdsWrites");
        t.setDaemon(true);
        return t;
    });

    private static final OutboxStore OUTBOX = new InMemoryOutboxStore();

    private static volatile Listener listener;
    private static StateTapHandler taps;
    private static PickupHandler pickups;

    private Writes() {}

    /** Runs a write off the UI thread, one at a time, in the order given. */
    public static void onWriteThread(Runnable write) {
        WRITE_THREAD.execute(write);
    }

    public static synchronized StateTapHandler taps(Context context) {
        if (taps == null) {
            taps = new StateTapHandler(QueueActivity.QueueHolder.store(), VendorApiHolder.get(context),
                    Telemetry.logger(), OUTBOX, Writes::changed);
        }
        return taps;
    }

    public static synchronized PickupHandler pickups(Context context) {
        if (pickups == null) {
            pickups = new PickupHandler(QueueActivity.QueueHolder.store(),
                    sender(VendorApiHolder.get(context)), Telemetry.logger(), taps(context));
        }
        return pickups;
    }

    /** Writes waiting in the outbox. */
    public static int pendingCount(Context context) {
        return OUTBOX.size();
    }

    public static void setListener(Listener value) {
        listener = value;
    }

    static void changed() {
        Listener current = listener;
        if (current != null) {
            current.onLocalChange();
        }
    }

    /** The handover as a move to PICKED_UP, and its undo, with the server's refusals told apart. */
    static PickupHandler.PickupSender sender(final VendorApi api) {
        return new PickupHandler.PickupSender() {
            @Override
            public void markPickedUp(String orderId, long userId) throws IOException {
                api.advance(orderId, QueueOrder.PICKED_UP, userId);
            }

            @Override
            public void undoPickup(String orderId, long userId) throws IOException {
                try {
                    api.undoPickup(orderId, userId);
                } catch (VendorApi.Failed refused) {
                    if (refused.status == 409) {
                        throw new PickupHandler.UndoRefused(PickupHandler.UndoResult.TOO_LATE);
                    }
                    if (refused.status == 404) {
                        throw new PickupHandler.UndoRefused(PickupHandler.UndoResult.NOTHING_TO_UNDO);
                    }
                    throw refused;
                }
            }
        };
    }
}
