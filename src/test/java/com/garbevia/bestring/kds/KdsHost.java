package com.garbevia.bestring.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.signin.SignInActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the system does for the app in the host: launching, the recorded service starts and alarms. */
public final class KdsHost {

    private KdsHost() {}

    /**
     * Signs in through the launcher's sign-in screen, picking the given event and location (a
     * single one is picked by the screen itself), and returns the intent it starts the queue with.
     */
    public static Intent signIn(Application app, String company, String password, int event, String clerk,
                                String pin, int location) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, launcher).setup().get();
        return signInAtCompany(signIn, company, password, event, clerk, pin, location);
    }

    /** Signs in on a sign-in screen at its company step; returns the intent to the queue. */
    public static Intent signInAtCompany(SignInActivity signIn, String company, String password, int event,
                                         String clerk, String pin, int location) {
        submit(signIn, company, password);
        LinearLayout choices = signIn.findViewById(R.id.choices);
        waitFor(() -> choices.getVisibility() == View.VISIBLE);
        choices.getChildAt(event).performClick();
        return signInAsClerk(signIn, clerk, pin, location);
    }

    /** Signs a clerk in on a sign-in screen at its clerk step; returns the intent to the queue. */
    public static Intent signInAsClerk(SignInActivity signIn, String clerk, String pin, int location) {
        submit(signIn, clerk, pin);
        LinearLayout choices = signIn.findViewById(R.id.choices);
        waitFor(() -> choices.getVisibility() == View.VISIBLE || signIn.isFinishing());
        if (!signIn.isFinishing()) choices.getChildAt(location).performClick();
        waitFor(signIn::isFinishing);
        return shadowOf(signIn).getNextStartedActivity();
    }

    private static void submit(SignInActivity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.field1)).setText(first);
        ((EditText) activity.findViewById(R.id.field2)).setText(second);
        activity.findViewById(R.id.submit).performClick();
    }

    /** The tablet's Wi-Fi, as the device reports it: associated with a strong signal, with a lease
     * whose resolver is this machine. */
    public static void healthyWifi(Application app) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0A01A8C0;
        lease.gateway = 0x0101A8C0;
        lease.dns1 = 0x0100007F;
        lease.leaseDuration = 3600;
        shadowOf(wifi).setDhcpInfo(lease);
    }

    /** Runs one network reading to its end, as each poll and each resume of the queue does. */
    public static void readNetwork(Application app) {
        int before = networkReadings(app);
        // Asked until a reading has ended, so none of ours is still under way afterwards.
        waitFor(() -> {
            if (networkReadings(app) > before) return true;
            NetworkMonitor.runCycleAsync(app);
            return false;
        });
    }

    private static int networkReadings(Application app) {
        int readings = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NetworkMonitor.BROADCAST_NETWORK_CHANGED.equals(sent.getAction())) readings++;
        }
        return readings;
    }

    /** Runs each recorded start of the poll service as the system would; returns how many ran. */
    public static int runStartedServices(Application app) {
        int ran = 0;
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ran++) {
            assertEquals(QueuePollService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildService(QueuePollService.class, start).create().startCommand(0, ran + 1);
        }
        return ran;
    }

    /** Fires the next armed alarm, as the system would once its time comes. */
    public static void fireNextAlarm(Application app) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) fail("no alarm is armed");
        alarms.fireAlarm(next);
    }

    /** Runs the main looper until the condition holds; the network steps run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
