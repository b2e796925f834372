/*
 * Runs network cycles on a background thread against one process-wide status table and broadcasts
 * a package-local change notice after each one. Platform Wi-Fi loss is written straight into the
 * table, while Wi-Fi gain only starts a new cycle.
 */
package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.content.Intent;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkMonitor {
   public static final String BROADCAST_NETWORK_CHANGED = "com.garbevia.bestring.kds.NETWORK_CHANGED";
   private static final IndicatorStatusTable TABLE = new IndicatorStatusTable();
   private static final AtomicBoolean running = new AtomicBoolean(false);

   private NetworkMonitor() {
   }

   public static IndicatorStatusTable table() {
      return TABLE;
   }

   public static void runCycleAsync(Context context) {
      Context app = context.getApplicationContext();
      // Only one cycle runs at a time
      if (running.compareAndSet(false, true)) {
         Thread t = new Thread(() -> {
            try {
               // One timestamp serves the cycle, the telemetry sink and the heartbeat check.
               long now = System.currentTimeMillis();
               NetworkCycle.run(TABLE, new AndroidNetworkFacts(app), NetworkCycle.REAL, MonitoredHosts.parse(app.getString(R.string.online_ordering_api_url)), now, Telemetry.sink(now));
               Telemetry.logger().logHeartbeatIfDue(TABLE, now);
               app.sendBroadcast(new Intent(BROADCAST_NETWORK_CHANGED).setPackage(app.getPackageName()));
            } finally {
               running.set(false);
            }

         }, "KdsNetworkCycle");
         t.setDaemon(true);
         t.start();
      }
   }

   public static void onPlatformWifiLost(Context context) {
      // Immediate, so the loss shows at once without the two-reading downgrade delay.
      TABLE.record(Indicator.WIFI, State.RED, "Wi-Fi lost (system event)", System.currentTimeMillis(), true);
      context.getApplicationContext().sendBroadcast(new Intent(BROADCAST_NETWORK_CHANGED).setPackage(context.getApplicationContext().getPackageName()));
   }

   public static void onPlatformWifiAvailable(Context context) {
      runCycleAsync(context);
   }
}
