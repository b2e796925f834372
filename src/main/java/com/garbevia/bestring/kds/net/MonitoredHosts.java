package com.garbevia.bestring.kds.net;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cloud hosts the network cycle probes: the host and port of the configured API URL.
 */
public final class MonitoredHosts {

    private MonitoredHosts() {}

    /** One probe target. */
    public static final class HostAndPort {
        public final String host;
        public final int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /** As the cycle's reasons print it, for example {@code api.example:443}. */
        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    /**
     * The API URL's host and port: its own port, else 443 for https and 80 for http. A blank, null
     * or unreadable URL gives an empty list, which the cycle reports as no backend configured.
     */
    public static List<HostAndPort> parse(String url) {
        if (url == null || url.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null) {
                return Collections.emptyList();
            }
            int port = uri.getPort();
            if (port < 0) {
                port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            }
            List<HostAndPort> out = new ArrayList<>();
            out.add(new HostAndPort(uri.getHost(), port));
            return out;
        } catch (Exception unreadable) {
            return Collections.emptyList();
        }
    }
}
