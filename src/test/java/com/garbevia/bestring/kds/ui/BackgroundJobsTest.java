package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.telemetry.SqliteTelemetryStore;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/** What runs behind the screens: the network readings, telemetry and the crash identity. */
public class BackgroundJobsTest extends AtTheGrill {

    @Test
    public void theReadingsReachTheStripAndAWifiLossTurnsItRedAtOnce() {
        ActivityController<QueueActivity> queue = polledQueue();
        // A reading makes the Connection tile show "Connected", and with nothing wrong the band
        // stays GONE.
        KdsHost.readNetwork(app);
        View connection = queue.get().findViewById(R.id.tileConnection);
        KdsHost.waitFor(() -> "Connected".equals(text(connection, R.id.tileState)));
        assertEquals(View.GONE, queue.get().findViewById(R.id.band).getVisibility());

        // The callback the application registered hears the platform drop the Wi-Fi.
        ConnectivityManager platform = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told, so the test does not depend on which one the
        // application added.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(platform).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        KdsHost.waitFor(() -> "Wi-Fi down".equals(text(connection, R.id.tileState)));
        assertEquals(app.getString(R.string.kds_band_stop_title, "Wi-Fi"), text(queue.get(), R.id.bandTitle));
        // The band's subtitle ends with the count of waiting changes, 0 here as nothing was
        // tapped.
        assertEquals(app.getString(R.string.kds_act_wifi_stop) + " 0 change(s) waiting to send.",
                text(queue.get(), R.id.bandSub));
    }

    @Test
    public void telemetryWaitsOnTheTabletUntilAPollConfirmsTheNetworkAndShipsOnce() throws IOException {
        ActivityController<QueueActivity> queue = polledQueue();
        assertTrue(Telemetry.store() instanceof SqliteTelemetryStore);
        KdsHost.waitFor(() -> !vendor.telemetry().isEmpty());

        // A move made while the stand-in is away is logged, and waits on the tablet.
        stopVendorNow();
        ticket(queue.get(), 2).findViewById(R.id.ticketActionSecondary).performClick();
        KdsHost.waitFor(() -> Writes.pendingCount(app) == 1);
        // The alarm and the started services run a poll, which fails and marks the store
        // LAST_FETCH_FAILED while telemetry stays on the tablet.
        KdsHost.fireNextAlarm(app);
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> QueueActivity.QueueHolder.store().getFreshness()
                == QueueStore.Freshness.LAST_FETCH_FAILED);
        assertTrue(Telemetry.store().size() > 0);

        startVendor();
        KdsHost.fireNextAlarm(app);
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> actions().contains("ORDER_STARTED"));
        // What shipped was deleted: the next poll ships the newer readings, not it again.
        int shipped = vendor.telemetry().size();
        KdsHost.readNetwork(app);
        KdsHost.fireNextAlarm(app);
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(() -> vendor.telemetry().size() > shipped);
        assertEquals(1, Collections.frequency(actions(), "ORDER_STARTED"));
    }

    @Test
    public void crashReportsCarryTheDeviceAndTheSignedInClerkUntilSignOut() {
        // Before sign-in only device-level keys are set, the device id coming from the ANDROID_ID
        // put in setup.
        assertEquals("tablet-7", crashKey("device_id"));
        assertEquals("development", crashKey("env"));
        assertEquals("3", crashKey("build"));

        ActivityController<QueueActivity> queue = polledQueue();
        // After sign-in the keys carry company 101, location 9001 and clerk 7001, and asset_id
        // repeats the device id.
        assertEquals("101", crashKey("company_id"));
        assertEquals("9001", crashKey("location_id"));
        assertEquals("7001", crashKey("clerk_id"));
        assertEquals("tablet-7", crashKey("asset_id"));

        // The fifth row of the app menu signs out, after which all four session keys read none.
        queue.get().findViewById(R.id.appMenu).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menuRows)).getChildAt(4).performClick();
        assertEquals("none", crashKey("company_id"));
        assertEquals("none", crashKey("location_id"));
        assertEquals("none", crashKey("clerk_id"));
        assertEquals("none", crashKey("asset_id"));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // String.valueOf turns an event without an action into "null" rather than failing.
        for (Map<String, Object> event : vendor.telemetry()) actions.add(String.valueOf(event.get("action")));
        return actions;
    }

    /** The last value the crash-reporting stand-in logged for a key. */
    private static String crashKey(String key) {
        String value = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashlyticsStandIn")) {
            // Keeps the last matching line, and stays null if the key was never logged. For "env =
            // development" the cut is at length 3 + 3 = 6.
            if (item.msg.startsWith(key + " = ")) value = item.msg.substring(key.length() + 3);
        }
        return value;
    }
}
