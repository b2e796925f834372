/*
 * Drives NetworkCycle.run with a fake WifiFacts and a fake Prober whose answers come from mutable
 * fields, so a test can change the network between readings. The prober logs every call in probed,
 * which lets assertions check which layers were dialled. The IndicatorStatusTable keeps every
 * reading across calls, so the order and timestamps of read(n) matter: one bad reading leaves the
 * display unchanged and a second turns it red. The second test drives the table directly, and the
 * third checks the grading boundaries of NetworkThresholds.
 */
package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.net.MonitoredHosts.HostAndPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** One network reading layer by layer, the table's two-reading rule, and the thresholds. */
public class NetworkCycleTest {

    /**
     * JUnit 4 builds a new instance for each test method, so this table and the fields below start
     * fresh in every test.
     */
    private final IndicatorStatusTable table = new IndicatorStatusTable();
    /**
     * Entries take the form "dns host" or "tcp host:port", matching the strings the assertions
     * search for.
     */
    private final List<String> probed = new ArrayList<>();
    /**
     * DNS failures are keyed by the bare host and TCP failures by "host:port", so a host can fail
     * one probe and pass the other.
     */
    private final Set<String> down = new HashSet<>();
    private boolean associated = true;
    /**
     * Setting this to null is how the first test takes the resolver away from the local network
     * layer.
     */
    private String resolver = "192.168.1.1";

    /**
     * Every fact is fixed except association and the DNS server, which are the two things the
     * tests flip.
     */
    private final NetworkCycle.WifiFacts wifi = new NetworkCycle.WifiFacts() {
        @Override public boolean isWifiEnabled() { return true; }
        @Override public boolean isAssociated() { return associated; }
        @Override public int rssiDbm() { return -55; }
        @Override public boolean hasIpAddress() { return true; }
        @Override public boolean hasGateway() { return true; }
        @Override public boolean isDhcpLeaseValid() { return true; }
        @Override public String dnsServer() { return resolver; }
    };

    private final NetworkCycle.Prober prober = new NetworkCycle.Prober() {
        // Succeeds unless the host is in down, and records the call first, so failed lookups are
        // logged too.
        @Override public NetworkProbe.Result dns(String host, int timeoutMs) {
            probed.add("dns " + host);
            return down.contains(host) ? NetworkProbe.Result.failed(3, "Unknown", host) : NetworkProbe.Result.ok(3);
        }

        // Checks down against "host:port", so adding a bare host to down never fails this probe.
        @Override public NetworkProbe.Result tcp(String host, int port, int timeoutMs) {
            probed.add("tcp " + host + ":" + port);
            return down.contains(host + ":" + port)
                    ? NetworkProbe.Result.failed(5, "Refused", null) : NetworkProbe.Result.ok(5);
        }
    };

    /**
     * The URL yields one host and port, which the first test later sees probed as "dns
     * vendor.test" and "tcp vendor.test:8443".
     */
    private final List<HostAndPort> cloud = MonitoredHosts.parse("http://vendor.test:8443");

    /**
     * Each call is one complete reading, stamped with nowMs and recorded in the shared table.
     */
    private void read(long nowMs) {
        NetworkCycle.run(table, wifi, prober, cloud, nowMs);
    }

    @Test
    public void eachLayerIsProbedOnlyOverAWorkingOneBelowIt() {
        // A single good reading is enough to show GREEN on every indicator, because a better state
        // needs only one reading.
        read(0);
        for (Indicator indicator : Indicator.values()) assertEquals(State.GREEN, table.getDisplayState(indicator, 0));
        assertTrue(probed.contains("dns vendor.test"));
        assertTrue(probed.contains("tcp vendor.test:8443"));

        // A lost resolver fails the local network; a host whose name does not resolve is not dialled.
        resolver = null;
        // The failed lookup fails CLOUD, and the TCP probe that depends on it is skipped.
        down.add("vendor.test");
        probed.clear();
        read(1);
        // The second bad reading, at time 2, is what lets RED show at all.
        read(2);
        assertEquals(State.RED, table.getDisplayState(Indicator.LOCAL_NETWORK, 2));
        assertEquals(State.RED, table.getDisplayState(Indicator.CLOUD, 2));
        assertTrue(probed.stream().noneMatch(p -> p.startsWith("tcp vendor.test")));

        // Unassociated Wi-Fi stops every probe above it on both readings, even at time 3 while
        // WIFI still shows GREEN. The skipping follows the raw reading, not the displayed state.
        associated = false;
        probed.clear();
        read(3);
        assertEquals("one bad reading is not enough", State.GREEN, table.getDisplayState(Indicator.WIFI, 3));
        read(4);
        assertEquals(State.RED, table.getDisplayState(Indicator.WIFI, 4));
        assertTrue("nothing above it is probed", probed.isEmpty());

        associated = true;
        // An empty host list leaves CLOUD with no reading, so it shows UNKNOWN rather than GREEN.
        NetworkCycle.run(table, wifi, prober, Collections.emptyList(), 5);
        assertEquals("no backend to watch", State.UNKNOWN, table.getDisplayState(Indicator.CLOUD, 5));
    }

    @Test
    public void aWorseStateNeedsTwoReadingsABetterOneOneAndASilentRowGoesUnknown() {
        // Trace: GREEN at 0, RED at 1000 (one bad reading, still GREEN), GREEN at 2000 (resets the
        // count), RED at 3000 (first again), RED at 4000 (second in a row, so RED shows), YELLOW
        // at 5000 (better, shown at once).
        table.record(Indicator.CLOUD, State.GREEN, "ok", 0, false);
        table.record(Indicator.CLOUD, State.RED, "down", 1_000, false);
        assertEquals(State.GREEN, table.getDisplayState(Indicator.CLOUD, 1_000));
        table.record(Indicator.CLOUD, State.GREEN, "ok", 2_000, false);
        table.record(Indicator.CLOUD, State.RED, "down", 3_000, false);
        assertEquals("a good reading between starts the wait again", State.GREEN, table.getDisplayState(Indicator.CLOUD, 3_000));
        table.record(Indicator.CLOUD, State.RED, "down", 4_000, false);
        assertEquals(State.RED, table.getDisplayState(Indicator.CLOUD, 4_000));
        table.record(Indicator.CLOUD, State.YELLOW, "slow", 5_000, false);
        assertEquals(State.YELLOW, table.getDisplayState(Indicator.CLOUD, 5_000));

        // Staleness has an inclusive edge: at exactly 5000 plus STALE_THRESHOLD_MS the last state
        // still shows, and one millisecond later it is UNKNOWN.
        assertEquals(State.YELLOW, table.getDisplayState(Indicator.CLOUD, 5_000 + IndicatorStatusTable.STALE_THRESHOLD_MS));
        assertEquals(State.UNKNOWN, table.getDisplayState(Indicator.CLOUD, 5_001 + IndicatorStatusTable.STALE_THRESHOLD_MS));
        // The time returned is the first millisecond at which CLOUD turns UNKNOWN, 5001 plus the
        // threshold.
        assertEquals(5_001 + IndicatorStatusTable.STALE_THRESHOLD_MS, table.nextStaleAtMs(5_000));
        // Only CLOUD has reported, as YELLOW, yet worst gives UNKNOWN because the other rows have
        // never reported.
        assertEquals("rows never reported count as unknown", State.UNKNOWN, table.worst(5_000));
        // With only CLOUD reported, firstFailing returns WIFI, a row with no reading, rather than
        // CLOUD.
        assertEquals(Indicator.WIFI, table.firstFailing(5_000));
    }

    @Test
    public void theThresholdsGradeEachLayer() {
        // Boundaries: a signal of -80 is GREEN, -81 YELLOW and -91 RED. A false in any other
        // argument tested gives YELLOW or RED even at a good signal.
        assertEquals(State.GREEN, NetworkThresholds.wifi(true, true, -80, true, true));
        assertEquals(State.YELLOW, NetworkThresholds.wifi(true, true, -81, true, true));
        assertEquals(State.YELLOW, NetworkThresholds.wifi(true, true, -60, true, false));
        assertEquals(State.RED, NetworkThresholds.wifi(true, true, -91, true, true));
        assertEquals(State.RED, NetworkThresholds.wifi(true, true, -60, false, true));
        assertEquals(State.RED, NetworkThresholds.wifi(false, true, -60, true, true));
        // A latency of 1001 on an otherwise good local network is YELLOW, while a false first
        // argument is RED even at 5.
        assertEquals(State.YELLOW, NetworkThresholds.localNetwork(true, true, 1_001));
        assertEquals(State.RED, NetworkThresholds.localNetwork(false, true, 5));
        // Internet latency: 500 is GREEN, 501 YELLOW and 2001 RED, and a failed probe is RED at
        // any latency.
        assertEquals(State.GREEN, NetworkThresholds.internet(true, 500));
        assertEquals(State.YELLOW, NetworkThresholds.internet(true, 501));
        assertEquals(State.RED, NetworkThresholds.internet(true, 2_001));
        assertEquals(State.RED, NetworkThresholds.internet(false, 5));
        // Cloud grading has no middle band: 0 is GREEN and 1 is already RED.
        assertEquals(State.GREEN, NetworkThresholds.cloud(0));
        assertEquals(State.RED, NetworkThresholds.cloud(1));
    }
}
