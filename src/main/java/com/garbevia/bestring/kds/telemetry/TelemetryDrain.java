package com.garbevia.bestring.kds.telemetry;

import java.io.IOException;
import java.util.List;

/**
 * Drains the telemetry buffer oldest-first in fixed-size batches, deleting only
 * after a batch has shipped so no event is lost mid-flight. Shipping goes
 * through an injected Shipper.
 */
public class TelemetryDrain {

    public static final int BATCH_SIZE = 200;

    public interface Shipper {
        /** Throw IOException to defer the batch for the next drain pass. */
        void ship(List<TelemetryEvent> batch) throws IOException;
    }

    private final TelemetryStore store;
    private final Shipper shipper;

    public TelemetryDrain(TelemetryStore store, Shipper shipper) {
        this.store = store;
        this.shipper = shipper;
    }

    /** Returns the number of events confirmed shipped. */
    public int drain() {
        int shipped = 0;
        // Loops until the store is empty or a batch fails; rows appended while the loop runs are
        // drained in the same call.
        while (true) {
            List<TelemetryEvent> batch = store.peek(BATCH_SIZE);
            if (batch.isEmpty()) return shipped;

            try {
                shipper.ship(batch);
            } catch (IOException deferred) {
                // Batches shipped before this one stay deleted, and the failed batch is kept for
                // the next pass.
                return shipped;
            }

            // Deletes up to the last id in the batch, which is its largest because peek() returns
            // ascending ids.
            store.deleteUpTo(batch.get(batch.size() - 1).getId());
            shipped += batch.size();
        }
    }
}
