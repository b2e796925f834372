/*
 * Tests StripPresenter's flow, timeliness and worst-area verdicts, and BandPresenter's connection
 * band, both over one IndicatorStatusTable. The Facts stub reads the mutable fields on every call.
 * A test changes the station, the open order count, the quiet minutes or the worst timeliness by
 * assigning a field between asserts.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;

import org.junit.Test;

/** The strip's three verdicts and the worst of them, and the connection band. */
public class StripAndBandPresenterTest {

    private final IndicatorStatusTable table = new IndicatorStatusTable();
    /**
     * Defaults are an open station, two open orders, no quiet minutes and on-time orders.
     */
    private boolean open = true;
    private int openOrders = 2;
    private int quietMinutes;
    private TimelinessPresenter.Level worstTimeliness = TimelinessPresenter.Level.OK;

    /**
     * The anonymous Facts reads the outer fields live rather than copying them, which is what lets
     * the tests change its answers.
     */
    private final StripPresenter strip = new StripPresenter(table, new StripPresenter.Facts() {
        @Override public boolean isStationOpen() { return open; }
        @Override public int openOrderCount() { return openOrders; }
        @Override public int minutesSinceLastArrival() { return quietMinutes; }
        @Override public long oldestOpenMs() { return 0; }
        @Override public TimelinessPresenter.Level worstTimeliness() { return worstTimeliness; }
    });
    private final BandPresenter bands = new BandPresenter(table);

    private void allGreen() {
        for (Indicator indicator : Indicator.values()) {
            table.record(indicator, State.GREEN, "ok", 0, true);
        }
    }

    @Test
    public void flowAndTimelinessReadTheStationTheLinkAndTheQueue() {
        // Before any link has been recorded, flow is unknown.
        assertEquals("arrivals cannot be judged over an unknown link", AndonLevel.UNKNOWN, strip.flowLevel(0));
        allGreen();
        // The warning is inclusive: FLOW_WARN_MINUTES quiet minutes warn, and one fewer is fine.
        quietMinutes = StripPresenter.FLOW_WARN_MINUTES - 1;
        assertEquals(AndonLevel.OK, strip.flowLevel(0));
        quietMinutes = StripPresenter.FLOW_WARN_MINUTES;
        assertEquals(AndonLevel.WARN, strip.flowLevel(0));
        // A closed station with orders still open stops the flow; with no orders it is simply off.
        open = false;
        assertEquals(AndonLevel.STOP, strip.flowLevel(0));
        openOrders = 0;
        assertEquals(AndonLevel.OFF, strip.flowLevel(0));

        worstTimeliness = TimelinessPresenter.Level.OVERDUE;
        // With no open orders, even an overdue worst timeliness reads OK.
        assertEquals("nothing open is nothing late", AndonLevel.OK, strip.timelinessLevel(0));
        openOrders = 1;
        // Overdue stops the timeliness verdict and late warns.
        assertEquals(AndonLevel.STOP, strip.timelinessLevel(0));
        worstTimeliness = TimelinessPresenter.Level.LATE;
        assertEquals(AndonLevel.WARN, strip.timelinessLevel(0));
    }

    @Test
    public void theLampTakesTheWorstAreaAndTiesGoToTheConnection() {
        allGreen();
        open = false;
        openOrders = 0;
        // A closed, empty station makes flow OFF, which ranks below OK. Every area is then at most
        // OK, and the tie goes to the connection.
        assertEquals("OFF never outranks OK", StripPresenter.AreaName.CONNECTION, strip.worstArea(0).name);
        openOrders = 1;
        worstTimeliness = TimelinessPresenter.Level.LATE;
        // One open order at a closed station turns flow to a stop, which beats the late timeliness
        // warning.
        assertEquals(StripPresenter.AreaName.ORDER_FLOW, strip.worstArea(0).name);
        assertEquals(AndonLevel.STOP, strip.worstArea(0).level);
        open = true;
        // Opening the station clears the flow stop, leaving the late timeliness warning as the
        // worst.
        assertEquals(StripPresenter.AreaName.TIMELINESS, strip.worstArea(0).name);
        table.record(Indicator.INTERNET, State.YELLOW, "slow", 0, true);
        // A yellow internet makes the connection a warning, tying timeliness and winning the tie.
        assertEquals(StripPresenter.AreaName.CONNECTION, strip.worstArea(0).name);
    }

    @Test
    public void theBandNamesTheFirstFailingLinkWithItsGuidance() {
        allGreen();
        // With every link green, no band shows and no link is named.
        assertEquals(BandPresenter.Band.NONE, bands.band(0).band);
        assertNull(bands.band(0).link);

        // One red cloud reading leaves the band clear; a second red reading at time 2 raises it as
        // down, with cloud stop guidance.
        table.record(Indicator.CLOUD, State.RED, "down", 1, false);
        assertEquals("one bad reading is not enough", BandPresenter.Band.NONE, bands.band(1).band);
        table.record(Indicator.CLOUD, State.RED, "down", 2, false);
        BandPresenter.Result down = bands.band(2);
        assertEquals(BandPresenter.Band.CONNECTION_DOWN, down.band);
        assertEquals(BandPresenter.Guidance.CLOUD_STOP, down.guidance);

        // The band follows the first failing link, so the slow local network sets a slow band
        // while the cloud is still down.
        table.record(Indicator.LOCAL_NETWORK, State.YELLOW, "slow", 3, true);
        BandPresenter.Result slow = bands.band(3);
        assertEquals(BandPresenter.Band.CONNECTION_SLOW, slow.band);
        assertEquals(Indicator.LOCAL_NETWORK, slow.link);
        assertEquals(BandPresenter.Guidance.LOCAL_WARN, slow.guidance);

        // Past the stale threshold every reading is unheard, so the band is unknown and names
        // Wi-Fi, the first link.
        BandPresenter.Result unheard = bands.band(4 + IndicatorStatusTable.STALE_THRESHOLD_MS);
        assertEquals(BandPresenter.Band.CONNECTION_UNKNOWN, unheard.band);
        assertEquals(Indicator.WIFI, unheard.link);
        assertEquals(BandPresenter.Guidance.UNKNOWN, unheard.guidance);
    }
}
