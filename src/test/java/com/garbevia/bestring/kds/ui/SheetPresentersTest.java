/*
 * Tests four presenters behind the app menu. HealthPanelPresenter builds rows from a
 * StripPresenter and the indicator table. HelpPresenter picks the single most severe issue.
 * StationPresenter maps a StationState to its one allowed action and status line. ThemeMode cycles
 * display modes and reads the stored choice. Robolectric supplies the Context whose shared
 * preferences ThemeMode reads.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.station.StationState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The decisions behind the health, help, station and display choices of the app menu. */
@RunWith(RobolectricTestRunner.class)
public class SheetPresentersTest {

    /**
     * JUnit 4 builds a new test instance per method, so each test starts with an empty table.
     */
    private final IndicatorStatusTable table = new IndicatorStatusTable();

    /**
     * Records the same state for every indicator at time 0, giving a uniform table that single
     * links are then overridden on.
     */
    private void all(State state) {
        for (Indicator indicator : Indicator.values()) table.record(indicator, state, "", 0, true);
    }

    @Test
    public void healthListsTheServiceThenTheLinksAndFindsTheFirstLinkNotKnownGood() {
        all(State.GREEN);
        table.record(Indicator.INTERNET, State.YELLOW, "slow", 0, true);
        table.record(Indicator.CLOUD, State.RED, "down", 0, true);
        // A closed station with one open order and LATE timeliness gives a stop flow row and a
        // warning timeliness row.
        StripPresenter strip = new StripPresenter(table, new StripPresenter.Facts() {
            @Override public boolean isStationOpen() { return false; }
            @Override public int openOrderCount() { return 1; }
            @Override public int minutesSinceLastArrival() { return 0; }
            @Override public long oldestOpenMs() { return 0; }
            @Override public TimelinessPresenter.Level worstTimeliness() { return TimelinessPresenter.Level.LATE; }
        });
        // The two service verdicts lead the list, flow then timeliness, and the cloud link is the
        // last of the six rows.
        List<HealthPanelPresenter.Row> rows = HealthPanelPresenter.rows(strip, table, 0);
        assertEquals(6, rows.size());
        assertEquals(AndonLevel.STOP, rows.get(0).level);
        assertEquals(AndonLevel.WARN, rows.get(1).level);
        assertEquals(HealthPanelPresenter.Area.CLOUD, rows.get(5).area);
        assertEquals(AndonLevel.STOP, rows.get(5).level);
        // The service rows are skipped even though row 0 is a stop. Among links the yellow
        // internet is returned ahead of the red cloud, so list order decides, not severity.
        assertEquals("the service rows are not links", HealthPanelPresenter.Area.INTERNET,
                HealthPanelPresenter.firstBrokenLink(rows).area);

        all(State.GREEN);
        // With every link green and fresh there is no broken link.
        assertNull(HealthPanelPresenter.firstBrokenLink(HealthPanelPresenter.rows(strip, table, 0)));
        // The same green readings, read after STALE_THRESHOLD_MS has passed, count as unheard, and
        // Wi-Fi, the first link, is named.
        assertEquals("unheard is not known-good", HealthPanelPresenter.Area.WIFI, HealthPanelPresenter.firstBrokenLink(
                HealthPanelPresenter.rows(strip, table, 1 + IndicatorStatusTable.STALE_THRESHOLD_MS)).area);
    }

    @Test
    public void helpReportsTheMostSevereIssueFirst() {
        all(State.GREEN);
        table.record(Indicator.CLOUD, State.YELLOW, "slow", 0, true);
        table.record(Indicator.LOCAL_NETWORK, State.RED, "down", 0, true);
        // A red local network outranks a slow cloud, a closed station, overdue orders and a quiet
        // stretch, and the issue names that red link.
        HelpPresenter.Detected down = detect(false, TimelinessPresenter.Level.OVERDUE, true);
        assertEquals(HelpPresenter.Issue.LINK_DOWN, down.issue);
        assertEquals(Indicator.LOCAL_NETWORK, down.link);
        // A red link means work is held locally; after it turns green, a yellow cloud alone does
        // not hold anything.
        assertTrue(HelpPresenter.willBeHeldLocally(table, 0));

        table.record(Indicator.LOCAL_NETWORK, State.GREEN, "ok", 0, true);
        // With no link red, a yellow one still outranks every station or order issue.
        assertEquals(HelpPresenter.Issue.LINK_DEGRADED, detect(false, TimelinessPresenter.Level.OK, false).issue);
        assertFalse("a slow link still sends", HelpPresenter.willBeHeldLocally(table, 0));
        table.record(Indicator.CLOUD, State.GREEN, "ok", 0, true);
        // With all links green, a closed station outranks overdue orders and quiet.
        assertEquals(HelpPresenter.Issue.STATION_CLOSED, detect(false, TimelinessPresenter.Level.OVERDUE, true).issue);
        // With the station open, overdue orders outrank a quiet stretch.
        assertEquals(HelpPresenter.Issue.ORDERS_RUNNING_LONG, detect(true, TimelinessPresenter.Level.OVERDUE, true).issue);
        // LATE is not enough to count as running long, so the quiet stretch is reported instead.
        assertEquals(HelpPresenter.Issue.NO_NEW_ORDERS, detect(true, TimelinessPresenter.Level.LATE, true).issue);
        assertEquals(HelpPresenter.Issue.NOTHING_DETECTED, detect(true, TimelinessPresenter.Level.OK, false).issue);

        // Readings from time 0 checked past the stale threshold report the first silent link,
        // Wi-Fi, even though nothing else is wrong.
        HelpPresenter.Detected silent = HelpPresenter.detect(table, 1 + IndicatorStatusTable.STALE_THRESHOLD_MS,
                true, TimelinessPresenter.Level.OK, false);
        assertEquals(HelpPresenter.Issue.LINK_NOT_REPORTING, silent.issue);
        assertEquals(Indicator.WIFI, silent.link);
    }

    @Test
    public void theStationOffersTheOneChangeItsStateAllows() {
        StationState open = new StationState(StationState.Status.OPEN, true);
        StationState closedHere = new StationState(StationState.Status.CLOSED_AT_STATION, true);
        StationState closedCentrally = new StationState(StationState.Status.CLOSED_AT_SERVER, false);
        assertEquals(StationPresenter.Action.CLOSE, StationPresenter.action(open));
        assertEquals(StationPresenter.Action.OPEN, StationPresenter.action(closedHere));
        // A station closed at the server offers only a blocked open, and its status line says
        // operations closed it.
        assertEquals(StationPresenter.Action.OPEN_BLOCKED, StationPresenter.action(closedCentrally));
        assertEquals(StationPresenter.StatusLine.CLOSED_BY_OPS, StationPresenter.statusLine(closedCentrally));
        assertEquals(StationPresenter.StatusLine.CLOSED_HERE, StationPresenter.statusLine(closedHere));
        // Closing warns only when the station is open and has at least one open order. A closed
        // station never warns, even with orders.
        assertTrue(StationPresenter.warnsAboutOpenOrders(open, 1));
        assertFalse(StationPresenter.warnsAboutOpenOrders(open, 0));
        assertFalse(StationPresenter.warnsAboutOpenOrders(closedHere, 3));
    }

    @Test
    public void theDisplayCyclesThroughItsThreeModesAndAnUnknownStoredOneReadsAutomatic() {
        // The modes cycle automatic, day, night and back to automatic.
        assertEquals(ThemeMode.Mode.DAY, ThemeMode.next(ThemeMode.Mode.AUTOMATIC));
        assertEquals(ThemeMode.Mode.NIGHT, ThemeMode.next(ThemeMode.Mode.DAY));
        assertEquals(ThemeMode.Mode.AUTOMATIC, ThemeMode.next(ThemeMode.Mode.NIGHT));
        // Day forces the non-night delegate mode, and automatic follows the system setting.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, ThemeMode.delegateMode(ThemeMode.Mode.DAY));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, ThemeMode.delegateMode(ThemeMode.Mode.AUTOMATIC));

        Context app = RuntimeEnvironment.getApplication();
        // Writes an unknown mode name straight into the preferences the mode is stored in. commit
        // writes synchronously, so ThemeMode.get sees it and falls back to automatic.
        app.getSharedPreferences("kds_display", Context.MODE_PRIVATE).edit().putString("mode", "SEPIA").commit();
        assertEquals(ThemeMode.Mode.AUTOMATIC, ThemeMode.get(app));
    }

    /**
     * Fixes the time at 0 and reads the shared table, so callers vary only the station and order
     * facts.
     */
    private HelpPresenter.Detected detect(boolean stationOpen, TimelinessPresenter.Level worst, boolean quiet) {
        return HelpPresenter.detect(table, 0, stationOpen, worst, quiet);
    }
}
