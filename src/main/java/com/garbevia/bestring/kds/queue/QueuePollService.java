package com.garbevia.bestring.kds.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.telemetry.TelemetryDrain;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;
import com.garbevia.bestring.kds.telemetry.TelemetryStore;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.List;

/**
 * The station runtime: polls the queue, drains the outbox, and tells the
 * foreground activity when the queue changed.
 *
 * <p>Each start runs one cycle and then arms a single one-shot alarm for the
 * next start.
 */
public class QueuePollService extends Service {

    // How far the alarm may be delayed past the requested wake-up time.
    private static final long POLL_WINDOW_MS = 5_000L;

    // Sent to this package after every poll, so the queue screen redraws.
    public static final String BROADCAST_QUEUE_CHANGED = "com.garbevia.bestring.kds.QUEUE_CHANGED";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Drop any alarm left from an earlier run; onStartCommand arms the next one.
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(getPendingIntent());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started before the poll, independently of enrolment.
        NetworkMonitor.runCycleAsync(this);

        // One cycle per start.
        pollAsync();
        // Armed even when pollAsync returned early for a non-enrolled station, so the service
        // keeps waking up to check again.
        scheduleNext();
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    /**
     * Polls off the main thread. A station that is not enrolled does not poll.
     */
    private void pollAsync() {
        if (!VendorApiHolder.credentials(this).isEnrolled()) {
            KdsLog.warn("poll", "not enrolled, so not polling");
            return;
        }
        // Fetched on the calling thread, before the worker starts.
        QueueStore store = QueueActivity.QueueHolder.store();
        new Thread(() -> {
            QueuePoller poller = new QueuePoller(VendorApiHolder.get(QueuePollService.this).asFetcher(), store,
                    () -> sendBroadcast(
                            new Intent(BROADCAST_QUEUE_CHANGED).setPackage(getPackageName())));
            // The onNetworkConfirmed work runs on this worker thread, only after a successful
            // read.
            long now = System.currentTimeMillis();
            boolean fetched = new PollCycle(poller, outbox(), () -> onNetworkConfirmed())
                    .runOnce(now);
            if (fetched) {
                // Kept for a restart, which shows it until its first fetch lands.
                try (QueueSnapshotStore snapshot = new QueueSnapshotStore(QueuePollService.this)) {
                    snapshot.save(store.getOrders(), now);
                }
            } else {
                KdsLog.warn("poll", "fetch failed; the queue on screen is now stale");
            }
        }, "KdsQueuePoll").start();
    }

    /**
     * Station status refresh and telemetry shipping, run after a queue read has
     * confirmed the network.
     */
    private void onNetworkConfirmed() {
        try {
            // Any exception is caught so a station failure cannot stop the telemetry shipping
            // below.
            StationHolder.set(VendorApiHolder.get(QueuePollService.this).readStation());
        } catch (Exception statusRefreshFailed) {
            KdsLog.warn("poll", "station read failed; keeping the last known state", statusRefreshFailed);
        }

        // Telemetry ships after the station read, in the same cycle.
        TelemetryStore events = Telemetry.store();
        if (events != null) {
            int shipped = new TelemetryDrain(events, new TelemetryDrain.Shipper() {
                @Override
                public void ship(List<TelemetryEvent> batch) throws IOException {
                    VendorApiHolder.get(QueuePollService.this).postTelemetry(batch);
                }
            }).drain();
            if (shipped > 0) {
                KdsLog.info("poll", "shipped " + shipped + " event(s)");
            }
        }
    }

    private PollCycle.Outbox outbox() {
        return new PollCycle.Outbox() {
            @Override
            public int pendingCount() {
                return Writes.pendingCount(QueuePollService.this);
            }

            @Override
            public void flush() {
                KdsLog.info("poll", "draining " + Writes.pendingCount(QueuePollService.this) + " queued write(s)");
                Writes.taps(QueuePollService.this).flush();
            }
        };
    }

    /**
     * Arms the next one-shot, and only here.
     *
     * <p>A start that fails before reaching this line leaves no alarm armed.
     */
    private void scheduleNext() {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        // Next start in 20 s, delivered within a 5 s window.
        long wakeAt = System.currentTimeMillis() + QueuePoller.POLL_INTERVAL_MS;
        alarms.setWindow(
                AlarmManager.RTC_WAKEUP,
                wakeAt,
                POLL_WINDOW_MS,
                getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        // FLAG_IMMUTABLE is only defined from API 31, so older releases pass no flags.
        int immutable = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            immutable = PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same Intent give a matching PendingIntent, which is why cancel()
        // in onCreate finds the armed alarm.
        return PendingIntent.getService(
                this, 0, new Intent(this, QueuePollService.class), immutable);
    }
}
