package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.NetworkStateMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.stubs.vendor.VendorStandIn;
import com.garbevia.bestring.kds.telemetry.SqliteTelemetryStore;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The kitchen's screens on a tablet against the vendor stand-in, signed in as Ana at the Grill
 * (four open orders: RT9H ready, M3XP cooking, K7Q2 and B4WE new, oldest first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AtTheGrill {

    protected Application app;
    protected VendorStandIn vendor;
    private int port;
    private boolean vendorRunning;

    @Before
    public void signedOutWithNoQueueInMemory() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is made healthy before the application restarts below.
        KdsHost.healthyWifi(app);
        // The crash-key tests expect device_id and asset_id to read back this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-7");
        vendor = new VendorStandIn(Paths.get("stubs/vendor/seed.json"));
        port = URI.create(app.getString(R.string.online_ordering_api_url)).getPort();
        startVendor();
        // These holders are static and outlive a test in the same JVM; clearing them starts each
        // test signed out with nothing queued or undoable.
        SessionHolder.clear();
        VendorApiHolder.credentials(app).clearAll();
        StationHolder.clear();
        UndoTray.clear();
        // Runs last, so onCreate sees the cleared holders.
        newProcess();
    }

    @After
    public void stopVendor() {
        if (vendorRunning) vendor.stop();
    }

    /** Signs in at the Grill and returns the intent sign-in opens the queue with. */
    protected Intent signIn() {
        return KdsHost.signIn(app, "harbor", "harbor-pass", 0, "ana", "1111", 0);
    }

    /** The queue screen, signed in, with its first poll shown. */
    protected ActivityController<QueueActivity> polledQueue() {
        // setup() drives the activity through create, start and resume.
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class, signIn()).setup();
        // The poll runs in a started service, which runs only when driven from here.
        KdsHost.runStartedServices(app);
        RecyclerView list = queue.get().findViewById(R.id.queueList);
        // Four is the number of seeded open orders at the Grill.
        KdsHost.waitFor(() -> list.getAdapter().getItemCount() == 4);
        return queue;
    }

    protected void startVendor() throws IOException {
        vendor.start(port);
        vendorRunning = true;
    }

    protected void stopVendorNow() {
        vendor.stop();
        vendorRunning = false;
    }

    /** The order's status at the stand-in; -1 when it is not open there or cannot be read. */
    protected int statusAtVendor(String orderId) {
        // A failed fetch returns -1 rather than throwing, so a waitFor polling this keeps trying.
        try {
            for (QueueOrder order : VendorApiHolder.get(app).fetchQueue()) {
                if (order.getOrderId().equals(orderId)) return order.getFulfillmentStatus();
            }
        } catch (IOException notYet) {
            return -1;
        }
        return -1;
    }

    /** Types a manager code on the approval sheet (shared by void and station) and approves. */
    protected static void approve(Dialog sheet, String code) {
        ((EditText) sheet.findViewById(R.id.approveCode)).setText(code);
        // The sheet's go button reads the code just typed.
        sheet.findViewById(R.id.approveGo).performClick();
    }

    /** Approves and waits for the sheet's answer; the code can then be typed again. */
    protected void approveAndWait(Dialog sheet, String code, int answer) {
        approve(sheet, code);
        // The go button is enabled again once the answer is in.
        KdsHost.waitFor(() -> sheet.findViewById(R.id.approveGo).isEnabled());
        assertEquals(app.getString(answer), approveMessage(sheet));
    }

    protected static String approveMessage(Dialog sheet) {
        return text(sheet.findViewById(R.id.approveMessage), R.id.approveMessage);
    }

    protected static View ticket(Activity queue, int position) {
        RecyclerView list = queue.findViewById(R.id.queueList);
        // Null for a position not laid out; the assertion fails with a readable message instead of
        // a NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("ticket " + position + " is laid out", holder);
        return holder.itemView;
    }

    protected static String text(Object from, int id) {
        // Takes a View or an Activity; anything else fails with ClassCastException.
        View view = from instanceof View ? ((View) from).findViewById(id) : ((Activity) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * A new process: what the last one held in memory (the queue, its writers, the network table,
     * the telemetry store and the Wi-Fi callback) is gone, and the application starts again.
     */
    protected void newProcess() throws Exception {
        // Nulling these static fields makes the next access build them again, as in a new process.
        forget(QueueActivity.QueueHolder.class, "instance");
        forget(Writes.class, "taps");
        forget(Writes.class, "pickups");
        // The SQLite store is closed before its reference is dropped, so the one opened next is
        // the only one left open.
        if (Telemetry.store() instanceof SqliteTelemetryStore) ((SqliteTelemetryStore) Telemetry.store()).close();
        forget(Telemetry.class, "store");
        ((AtomicBoolean) field(NetworkStateMonitor.class, "started").get(null)).set(false);
        ((Map<?, ?>) field(IndicatorStatusTable.class, "rows").get(NetworkMonitor.table())).clear();
        // The started flag is reset and the table's rows are emptied in place just above, so this
        // onCreate registers the Wi-Fi callback again against a blank table.
        app.onCreate();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // The fields are private.
        field.setAccessible(true);
        return field;
    }

    private static void forget(Class<?> owner, String name) throws Exception {
        field(owner, name).set(null, null);
    }
}
