package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cloud host the network cycle probes, read from the configured API URL. */
public class MonitoredHostsTest {

    @Test
    public void theUrlsPortOrItsSchemesDefaultAndNothingForABlankUrl() {
        assertEquals("127.0.0.1:18080", MonitoredHosts.parse("http://127.0.0.1:18080").get(0).toString());
        assertEquals("vendor.example:443", MonitoredHosts.parse(" https://vendor.example/api ").get(0).toString());
        assertEquals(80, MonitoredHosts.parse("http://vendor.example").get(0).port);
        assertTrue(MonitoredHosts.parse("  ").isEmpty());
        assertTrue(MonitoredHosts.parse(null).isEmpty());
    }
}
