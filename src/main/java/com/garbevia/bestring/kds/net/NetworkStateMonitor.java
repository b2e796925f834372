package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wires Android {@link ConnectivityManager} callbacks into the
 * {@link NetworkMonitor} so Wi-Fi transitions are reported as they
 * happen instead of waiting for the next polling tick.
 *
 * <h2>Filter: Wi-Fi transport only</h2>
 *
 * <p>A {@link NetworkRequest} filters to {@code TRANSPORT_WIFI}, so
 * other transports coming on or offline do not reach the Wi-Fi
 * indicator.
 *
 * <h2>Idempotency</h2>
 *
 * <p>{@link #start(Context)} is idempotent via a process-wide
 * {@link AtomicBoolean} guard. Every activity in the process can
 * call it without registering duplicate callbacks.
 */
public final class NetworkStateMonitor {

    private static final String TAG = "KdsNetworkStateMonitor";
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private NetworkStateMonitor() {}

    /**
     * Register the process-scoped Wi-Fi callback. Idempotent.
     *
     * @param context any context; only its application context is
     *                kept.
     */
    public static void start(Context context) {
        // Only the first caller past this compareAndSet registers a callback. Callers that arrive
        // while a registration is in progress return at once, even if that registration later
        // fails.
        if (!started.compareAndSet(false, true)) return;
        // Only the application context is kept, so the callback never holds an activity alive.
        final Context app = context.getApplicationContext();
        try {
            final ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service the guard is cleared so that a later start() can try
            // again.
            if (cm == null) {
                // Reset the guard so a later start() can retry.
                started.set(false);
                return;
            }
            final NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            // The callback is never unregistered, so it stays for the life of the process.
            cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Callbacks run on a thread chosen by the platform, not on the caller's
                    // thread.
                    NetworkMonitor.onPlatformWifiAvailable(app);
                }

                @Override
                public void onLost(Network network) {
                    NetworkMonitor.onPlatformWifiLost(app);
                }
            });
        } catch (Exception e) {
            // Registration failed — log it and carry on without the
            // callback.
            Log.e(TAG, "Failed to register Wi-Fi network callback", e);
            // Reset the guard so a subsequent start() can retry.
            started.set(false);
        }
    }
}
