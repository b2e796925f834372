package com.garbevia.bestring.kds.net;

/**
 * Pure threshold math for the connectivity indicators.
 */
public final class NetworkThresholds {

    private NetworkThresholds() {}

    // ── Wi-Fi thresholds ───────────────────────────────────────────

    /** Signal below this (in dBm) turns the Wi-Fi indicator YELLOW. */
    public static final int WIFI_YELLOW_DBM = -80;

    /** Signal below this (in dBm) turns the Wi-Fi indicator RED. */
    public static final int WIFI_RED_DBM = -90;

    // ── LAN local-failure threshold ──────────────────────────────────

    /**
     * Local DNS resolution latency (milliseconds) above which the
     * local-network indicator turns YELLOW.
     */
    public static final long LOCAL_DNS_YELLOW_MS = 1000L;

    // ── Internet latency thresholds ────────────────────────────────

    /** Latency above this turns a reachable Internet indicator YELLOW. */
    public static final long INTERNET_YELLOW_MS = 500L;

    /** Latency above this turns the Internet indicator RED. */
    public static final long INTERNET_RED_MS = 2_000L;

    // ── Indicator evaluators ────────────────────────────────────────

    /** Combined Wi-Fi verdict. */
    public static IndicatorStatusTable.State wifi(
            boolean enabled,
            boolean associated,
            int rssiDbm,
            boolean hasIp,
            boolean hasGateway) {
        // Not being enabled or associated wins over everything else. Signal and addressing are not
        // looked at in that case.
        if (!enabled || !associated) return IndicatorStatusTable.State.RED;
        // The comparisons are strict, so exactly -90 dBm is YELLOW, not RED. For example, -85 dBm
        // with an IP and a gateway gives YELLOW, and -95 dBm gives RED.
        if (!hasIp || rssiDbm < WIFI_RED_DBM) return IndicatorStatusTable.State.RED;
        // A missing gateway only lowers the verdict to YELLOW, while a missing IP makes it RED.
        if (!hasGateway || rssiDbm < WIFI_YELLOW_DBM) return IndicatorStatusTable.State.YELLOW;
        return IndicatorStatusTable.State.GREEN;
    }

    /** Local-network verdict: DHCP lease and DNS resolution, graded
     *  by DNS latency. */
    public static IndicatorStatusTable.State localNetwork(
            boolean dhcpLeaseValid,
            boolean dnsResolved,
            long dnsMs) {
        if (!dhcpLeaseValid || !dnsResolved) return IndicatorStatusTable.State.RED;
        // The comparison is strict, so exactly 1000 ms is still GREEN.
        if (dnsMs > LOCAL_DNS_YELLOW_MS) return IndicatorStatusTable.State.YELLOW;
        return IndicatorStatusTable.State.GREEN;
    }

    /**
     * Combined Internet verdict: green = up to 500 ms, yellow =
     * 500 ms-2 s, red = &gt;2 s or unreachable.
     */
    public static IndicatorStatusTable.State internet(
            boolean reachable,
            long latencyMs) {
        if (!reachable) return IndicatorStatusTable.State.RED;
        // The RED check must run before the YELLOW check, because any latency above 2000 also
        // exceeds 500. For example, 500 ms gives GREEN, 501 ms gives YELLOW, and 2001 ms gives
        // RED.
        if (latencyMs > INTERNET_RED_MS) return IndicatorStatusTable.State.RED;
        if (latencyMs > INTERNET_YELLOW_MS) return IndicatorStatusTable.State.YELLOW;
        return IndicatorStatusTable.State.GREEN;
    }

    /** Cloud verdict: RED as soon as any host is failing. */
    public static IndicatorStatusTable.State cloud(
            int hostsFailing) {
        // A zero or negative count both read as GREEN.
        return hostsFailing > 0
                ? IndicatorStatusTable.State.RED
                : IndicatorStatusTable.State.GREEN;
    }
}
