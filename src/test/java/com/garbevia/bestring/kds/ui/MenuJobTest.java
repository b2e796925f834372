/*
 * Covers the app menu from the queue's top bar and each sheet it opens: Health, Station, Help,
 * Display, Sign out and Sign out of company, in that row order. The helpers open the menu again
 * for each step and reach a sheet by its row index, so the tests depend on that order. The health
 * sheet is refreshed against network readings taken by KdsHost.readNetwork. Station changes need
 * an approval code checked at the vendor. The display mode cycles through the AppCompat night
 * modes. The two sign-outs differ in whether the station binding survives.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.KdsHost;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app menu from the top bar and the sheets it opens. */
public class MenuJobTest extends AtTheGrill {

    @Test
    public void theMenuSumsUpEachSheetAndHealthIsReadAgainEverySecond() {
        ActivityController<QueueActivity> queue = polledQueue();
        // Taking network readings first gives the health row and the Wi-Fi entry real values
        // instead of empty ones.
        KdsHost.readNetwork(app);
        Dialog menu = openMenu(queue);
        assertEquals(List.of("Health", "Station", "Help", "Display", "Sign out", "Sign out of company"),
                column(menu, R.id.menuRowLabel));
        // Help has no summary value, so its row shows an empty string.
        assertEquals(List.of("Normal", "Open", "", "Automatic", "Ana Ruiz", "Harbor Foods"),
                column(menu, R.id.menuRowValue));
        // The company sign-out row, index 5, is the only row checked here for the alert text
        // colour.
        assertEquals(ContextCompat.getColor(app, R.color.kds_alert_text),
                ((TextView) row(menu, 5).findViewById(R.id.menuRowLabel)).getCurrentTextColor());

        // Tapping a row closes the menu before the sheet it names appears.
        row(menu, 0).performClick();
        assertFalse(menu.isShowing());
        Dialog health = ShadowDialog.getLatestDialog();
        ViewGroup rows = health.findViewById(R.id.healthRows);
        // Row 1 is the first row under the first heading. Row 4 is Wi-Fi and row 7 is the cloud.
        assertEquals("two headings and six rows", 8, rows.getChildCount());
        assertEquals("Order flow", text(rows.getChildAt(1), R.id.healthName));
        assertEquals("Wi-Fi", text(rows.getChildAt(4), R.id.healthName));
        assertEquals("Strong", text(rows.getChildAt(4), R.id.healthWord));
        assertEquals("Reachable", text(rows.getChildAt(7), R.id.healthWord));

        stopVendorNow();
        // Each pass takes fresh network readings and then advances the main looper by one second,
        // so the sheet's once-a-second re-read runs. The loop ends when the cloud row, index 7,
        // reads Unreachable.
        KdsHost.waitFor(() -> {
            KdsHost.readNetwork(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "Unreachable".equals(text(((ViewGroup) health.findViewById(R.id.healthRows)).getChildAt(7),
                    R.id.healthWord));
        });
        assertEquals(app.getString(R.string.kds_health_cloud_stop),
                text(((ViewGroup) health.findViewById(R.id.healthRows)).getChildAt(7), R.id.healthMeaning));
        health.findViewById(R.id.healthClose).performClick();
        assertFalse(health.isShowing());

        // A sheet left open when its screen is destroyed is no longer read again.
        row(openMenu(queue), 0).performClick();
        // The first health row is kept so that, after the activity is destroyed, the test can
        // check that the same view object is still in place.
        View first = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.healthRows)).getChildAt(1);
        queue.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // assertSame passes only if the rows were not rebuilt during the two seconds after the
        // destroy.
        assertSame(first, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.healthRows)).getChildAt(1));
    }

    @Test
    public void theStationClosesAndReopensWithTheManagersCode() throws IOException {
        ActivityController<QueueActivity> queue = polledQueue();
        // The station values below come from the vendor, so the test waits until the station has
        // been read.
        KdsHost.waitFor(StationHolder::hasBeenRead);
        Dialog sheet = openStation(queue);
        assertEquals(List.of("Harbor Foods", "Winter Market", "Grill", "Ana Ruiz (admin)", "Open for orders", "4"),
                column(sheet, R.id.stationRowValue));
        // Closing with four open orders first asks for confirmation and shows a count warning.
        // Confirming then leads to the approval code.
        sheet.findViewById(R.id.stationAction).performClick();
        assertEquals(app.getString(R.string.kds_station_close_title), text(sheet.findViewById(R.id.askTitle), R.id.askTitle));
        assertEquals("4 orders are still open", text(sheet.findViewById(R.id.askWarnHead), R.id.askWarnHead));
        sheet.findViewById(R.id.askConfirm).performClick();

        // The empty code's refusal is checked at once. The codes after it use approveAndWait
        // because their answers come back asynchronously.
        approve(sheet, "");
        assertEquals(app.getString(R.string.kds_station_refused), approveMessage(sheet));
        approveAndWait(sheet, "1111", R.string.kds_station_refused);
        stopVendorNow();
        // With the vendor stopped, even the code that is accepted later is reported as unreachable
        // rather than refused.
        approveAndWait(sheet, "2468", R.string.kds_station_unreachable);
        startVendor();
        approve(sheet, "2468");
        KdsHost.waitFor(() -> !sheet.isShowing());
        assertEquals(StationState.Status.CLOSED_AT_STATION, StationHolder.get().getStatus());

        Dialog closed = openStation(queue);
        assertEquals("Closed here", column(closed, R.id.stationRowValue).get(4));
        closed.findViewById(R.id.stationAction).performClick();
        // Reopening a closed station shows no open-order warning, and the same code opens it
        // again.
        assertEquals(View.GONE, closed.findViewById(R.id.askWarn).getVisibility());
        closed.findViewById(R.id.askConfirm).performClick();
        approve(closed, "2468");
        KdsHost.waitFor(() -> !closed.isShowing());
        assertTrue(StationHolder.get().isOpen());

        // Switch clerk clears the session and leads to the sign-in screen.
        openStation(queue).findViewById(R.id.stationSwitchClerk).performClick();
        assertNull(SessionHolder.get());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(queue.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStationClosedCentrallyCannotBeChangedHere() {
        // This sign-in uses the station at index 1 of the company, which the vendor reports as
        // closed centrally.
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class,
                KdsHost.signIn(app, "harbor", "harbor-pass", 1, "ana", "1111", 0)).setup();
        // Not read yet, so it reads as open; the stand-in says otherwise.
        Dialog sheet = openStation(queue);
        sheet.findViewById(R.id.stationAction).performClick();
        sheet.findViewById(R.id.askConfirm).performClick();
        // The attempt is turned down as locked by the server, not as a wrong code.
        approveAndWait(sheet, "1357", R.string.kds_station_server_locked);
        sheet.dismiss();

        // Once the station has been read, the sheet shows the central closure and disables the
        // action.
        KdsHost.runStartedServices(app);
        KdsHost.waitFor(StationHolder::hasBeenRead);
        Dialog locked = openStation(queue);
        assertEquals("Closed by operations", column(locked, R.id.stationRowValue).get(4));
        assertFalse(locked.findViewById(R.id.stationAction).isEnabled());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.stationLockNote).getVisibility());
    }

    @Test
    public void helpSendsWhatTheTabletSeesOrKeepsItWhileALinkIsDown() {
        ActivityController<QueueActivity> queue = polledQueue();
        // Readings taken while the vendor is up leave nothing detected, so the delayed notice
        // stays hidden.
        KdsHost.readNetwork(app);
        Dialog help = openHelp(queue);
        assertEquals(View.GONE, help.findViewById(R.id.helpDelayed).getVisibility());
        assertEquals(app.getString(R.string.kds_help_nothing), text(help.findViewById(R.id.helpDetected), R.id.helpDetected));
        assertEquals(List.of("Asset", "Build", "Company", "Event", "Location", "Clerk"), rowLabels(help, R.id.helpTablet));
        // The connection section holds four child views.
        assertEquals(4, ((ViewGroup) help.findViewById(R.id.helpConnection)).getChildCount());
        ((EditText) help.findViewById(R.id.helpNote)).setText("  out of buns ");
        help.findViewById(R.id.helpSend).performClick();
        assertEquals(app.getString(R.string.kds_help_sent_title), text(help.findViewById(R.id.helpSentTitle), R.id.helpSentTitle));
        // The note arrives in the telemetry event trimmed of its leading and trailing spaces.
        KdsHost.waitFor(() -> vendor.telemetry().stream().anyMatch(e -> "HELP_REQUESTED".equals(e.get("action"))
                && String.valueOf(e.get("detailJson")).contains("\"note\":\"out of buns\"")));
        help.findViewById(R.id.helpSentDone).performClick();

        stopVendorNow();
        // The loop keeps taking readings until the internet indicator shows RED. Only after that
        // does the help sheet show the delayed notice and keep the request instead of sending it.
        KdsHost.waitFor(() -> {
            KdsHost.readNetwork(app);
            return internetDown();
        });
        Dialog held = openHelp(queue);
        assertEquals(View.VISIBLE, held.findViewById(R.id.helpDelayed).getVisibility());
        assertEquals("Internet down", text(held.findViewById(R.id.helpDetected), R.id.helpDetected));
        held.findViewById(R.id.helpSend).performClick();
        assertEquals(app.getString(R.string.kds_help_saved_title), text(held.findViewById(R.id.helpSentTitle), R.id.helpSentTitle));
    }

    @Test
    public void theDisplayModeCyclesChangesTheColoursAndIsKeptForTheNextStart() {
        ActivityController<QueueActivity> queue = polledQueue();
        // The day paper colour is captured before any mode change so it can be compared with the
        // night colour.
        int dayPaper = ContextCompat.getColor(queue.get(), R.color.kds_paper);
        // Starting from Automatic, each tap moves the mode on by one step: first day
        // (MODE_NIGHT_NO), then night (MODE_NIGHT_YES), then back to follow-system.
        row(openMenu(queue), 3).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        row(openMenu(queue), 3).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Idling lets the configuration change reach the activity before its colours and uiMode
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        QueueActivity night = queue.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(dayPaper != ContextCompat.getColor(night, R.color.kds_paper));
        assertEquals("Night", column(openMenu(queue), R.id.menuRowValue).get(3));

        // The next start applies the stored choice before any screen opens.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Calling the application's onCreate again re-applies the stored night choice over the
        // follow-system default set just before.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // One more tap from night completes the cycle back to following the system.
        row(openMenu(queue), 3).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void signingOutKeepsTheStationAndSigningOutOfTheCompanyForgetsIt() {
        ActivityController<QueueActivity> queue = polledQueue();
        // A plain sign-out clears the session but keeps the company and event binding, so sign-in
        // resumes at the clerk step.
        row(openMenu(queue), 4).performClick();
        assertNull(SessionHolder.get());
        SignInActivity clerkStep = signInScreen(queue.get());
        assertEquals(app.getString(R.string.kds_label_clerk), text(clerkStep, R.id.label1));
        assertEquals("Harbor Foods · Winter Market", text(clerkStep, R.id.bound));

        QueueActivity again = Robolectric.buildActivity(QueueActivity.class,
                KdsHost.signInAsClerk(clerkStep, "ben", "2222", 0)).setup().get();
        // The station, the Grill, survives a clerk change.
        assertEquals("Grill", text(again, R.id.barLocation));
        ((ViewGroup) openMenuOn(again).findViewById(R.id.menuRows)).getChildAt(5).performClick();
        // Company sign-out asks for confirmation, and its positive button sends the app back to
        // the company step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInActivity companyStep = signInScreen(again);
        assertEquals(app.getString(R.string.kds_label_company), text(companyStep, R.id.label1));

        // Enrolled anew at the Noodle Bar, the tablet speaks for it alone.
        QueueActivity noodleBar = Robolectric.buildActivity(QueueActivity.class,
                KdsHost.signInAtCompany(companyStep, "harbor", "harbor-pass", 0, "ana", "1111", 1)).setup().get();
        // Once enrolled at the Noodle Bar, the tablet polls only that station's orders, which here
        // are one order.
        assertEquals("Noodle Bar", text(noodleBar, R.id.barLocation));
        KdsHost.runStartedServices(app);
        RecyclerView list = noodleBar.findViewById(R.id.queueList);
        KdsHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Z8DN", text(ticket(noodleBar, 0), R.id.ticketCode));
    }

    private static boolean internetDown() {
        // Reads the shared network table at the current time. Only RED counts as down, so YELLOW
        // readings still read as up.
        return NetworkMonitor.table().getDisplayState(IndicatorStatusTable.Indicator.INTERNET,
                System.currentTimeMillis()) == IndicatorStatusTable.State.RED;
    }

    private static SignInActivity signInScreen(QueueActivity from) {
        // Navigation may be posted to the main looper, so it is run before the next started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The screen that was left must be finishing, so that it cannot be returned to after the
        // sign-out.
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(SignInActivity.class, next).setup().get();
    }

    private static Dialog openMenu(ActivityController<QueueActivity> queue) {
        return openMenuOn(queue.get());
    }

    private static Dialog openMenuOn(QueueActivity queue) {
        // Each call taps the menu button again and returns the newest dialog, which is the menu
        // just opened.
        queue.findViewById(R.id.appMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog openStation(ActivityController<QueueActivity> queue) {
        row(openMenu(queue), 1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog openHelp(ActivityController<QueueActivity> queue) {
        row(openMenu(queue), 2).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Indexes follow the menu's fixed row order, for example 3 is Display.
     */
    private static View row(Dialog menu, int index) {
        return ((ViewGroup) menu.findViewById(R.id.menuRows)).getChildAt(index);
    }

    /** The text of every view with this id, in order. */
    private static List<String> column(Dialog sheet, int id) {
        List<String> out = new ArrayList<>();
        // The search starts at the window's decor view, so it reaches views anywhere in the sheet.
        collect(sheet.getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Matching views are visited depth-first, parent before children, and each one is cast to
        // TextView. A matching view that is not a TextView would fail the test.
        if (view.getId() == id) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static List<String> rowLabels(Dialog help, int host) {
        List<String> out = new ArrayList<>();
        // Only labels under the host view are collected, which keeps them apart from other
        // sections that use the same row id.
        collect(help.findViewById(host), R.id.helpRowLabel, out);
        return out;
    }
}
