/*
 * Runs one health check through four layers in order, Wi-Fi, local network, internet and cloud,
 * converting facts and probe results into states via NetworkThresholds and recording each in the
 * table. Each layer's result and every prober call are also passed to an event sink. A RED Wi-Fi
 * state ends the cycle after that first layer.
 */
package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.net.MonitoredHosts.HostAndPort;
import com.garbevia.bestring.kds.net.NetworkProbe.Result;

import java.util.List;

public final class NetworkCycle {
   public static final int PROBE_TIMEOUT_MS = 2000;
   /**
    * Parsed once at class load, so a malformed property value fails class initialisation.
    */
   static final HostAndPort[] INTERNET_ANCHORS = anchors(System.getProperty("kds.internet.anchors", "1.1.1.1:443,8.8.8.8:443"));
   public static final Prober REAL = new Prober() {
      public NetworkProbe.Result dns(String host, int timeoutMs) {
         return NetworkProbe.dns(host, timeoutMs);
      }

      public NetworkProbe.Result tcp(String host, int port, int timeoutMs) {
         return NetworkProbe.tcp(host, port, timeoutMs);
      }
   };
   public static final EventSink NO_EVENTS = new EventSink() {
      public void layerState(Indicator indicator, State state, String reason) {
      }

      public void probe(boolean tcp, String target, boolean success, long latencyMs) {
      }
   };

   private NetworkCycle() {
   }

   /**
    * The anchors as "host:port" pairs separated by commas. The system property
    * {@code kds.internet.anchors} replaces the two public anchors where they must not be called,
    * as in the host's tests, which point it at loopback.
    */
   static HostAndPort[] anchors(String list) {
      String[] parts = list.split(",");
      HostAndPort[] out = new HostAndPort[parts.length];
      for (int i = 0; i < parts.length; i++) {
         String part = parts[i].trim();
         int colon = part.lastIndexOf(':');
         out[i] = new HostAndPort(part.substring(0, colon), Integer.parseInt(part.substring(colon + 1)));
      }
      return out;
   }

   public static void run(IndicatorStatusTable table, WifiFacts wifi, Prober prober, List<HostAndPort> monitored, long nowMs) {
      run(table, wifi, prober, monitored, nowMs, NO_EVENTS);
   }

   /**
    * All records of one cycle share the same nowMs.
    */
   public static void run(IndicatorStatusTable table, WifiFacts wifi, Prober prober, List<HostAndPort> monitored, long nowMs, EventSink sink) {
      State wifiState = NetworkThresholds.wifi(wifi.isWifiEnabled(), wifi.isAssociated(), wifi.rssiDbm(), wifi.hasIpAddress(), wifi.hasGateway());
      String wifiReason = wifi.isAssociated() ? "RSSI " + wifi.rssiDbm() + " dBm" : "Wi-Fi not associated";
      table.record(Indicator.WIFI, wifiState, wifiReason, nowMs, false);
      sink.layerState(Indicator.WIFI, wifiState, wifiReason);
      // The other three rows keep their earlier values and read UNKNOWN once stale.
      if (wifiState == State.RED) {
         return;
      }

      String dnsHost = wifi.dnsServer();
      // With no resolver, the local layer sees a failed 0 ms result and no probe event is sent.
      Result dns = dnsHost != null ? prober.dns(dnsHost, PROBE_TIMEOUT_MS) : Result.failed(0L, "NoDnsHost", "No DHCP-supplied resolver");
      if (dnsHost != null) {
         sink.probe(false, dnsHost, dns.success, dns.latencyMs);
      }

      State localState = NetworkThresholds.localNetwork(wifi.isDhcpLeaseValid(), dns.success, dns.latencyMs);
      String localReason = "DHCP " + wifi.isDhcpLeaseValid() + ", DNS " + dns.success + " (" + dns.latencyMs + "ms)";
      table.record(Indicator.LOCAL_NETWORK, localState, localReason, nowMs, false);
      sink.layerState(Indicator.LOCAL_NETWORK, localState, localReason);

      // First reachable anchor wins; otherwise the first failure is reported
      Result internet = null;
      // At least one anchor is required, since the first is read before the loop, and then
      // internet is never null after it. Example: the first anchor fails after 2000 ms and the
      // second succeeds in 30 ms, so the second's 30 ms success decides the state.
      HostAndPort chosen = INTERNET_ANCHORS[0];
      for (HostAndPort anchor : INTERNET_ANCHORS) {
         Result r = prober.tcp(anchor.host, anchor.port, PROBE_TIMEOUT_MS);
         sink.probe(true, anchor.toString(), r.success, r.latencyMs);
         if (r.success) {
            internet = r;
            chosen = anchor;
            break;
         }

         if (internet == null) {
            internet = r;
            chosen = anchor;
         }
      }

      State internetState = NetworkThresholds.internet(internet.success, internet.latencyMs);
      String internetReason = "anchor " + chosen + " " + internet.success + " (" + internet.latencyMs + "ms)";
      table.record(Indicator.INTERNET, internetState, internetReason, nowMs, false);
      sink.layerState(Indicator.INTERNET, internetState, internetReason);

      // Each host is probed by DNS, then by TCP only after DNS succeeds; a DNS failure counts as
      // failing with no TCP attempt or event. Example: with two hosts where the second fails DNS,
      // failing is 1 and only that host is named.
      if (!monitored.isEmpty()) {
         int failing = 0;
         StringBuilder failed = new StringBuilder();
         for (HostAndPort hp : monitored) {
            Result hostDns = prober.dns(hp.host, PROBE_TIMEOUT_MS);
            sink.probe(false, hp.host, hostDns.success, hostDns.latencyMs);
            Result hostTcp = hostDns.success ? prober.tcp(hp.host, hp.port, PROBE_TIMEOUT_MS) : Result.failed(0L, "DnsFailed", null);
            if (hostDns.success) {
               sink.probe(true, hp.toString(), hostTcp.success, hostTcp.latencyMs);
            }

            if (!hostTcp.success) {
               ++failing;
               if (failed.length() > 0) {
                  failed.append(", ");
               }

               failed.append(hp);
            }
         }

         State cloudState = NetworkThresholds.cloud(failing);
         String cloudReason = failing == 0 ? monitored.size() + " host(s) reachable" : "unreachable: " + failed;
         table.record(Indicator.CLOUD, cloudState, cloudReason, nowMs, false);
         sink.layerState(Indicator.CLOUD, cloudState, cloudReason);
      } else {
         // Recorded as immediate, so UNKNOWN shows at once instead of waiting for a second
         // reading.
         table.record(Indicator.CLOUD, State.UNKNOWN, "no backend configured for this build", nowMs, true);
         sink.layerState(Indicator.CLOUD, State.UNKNOWN, "no backend configured for this build");
      }
   }

   /**
    * NO_EVENTS implements this by discarding both calls.
    */
   public interface EventSink {
      void layerState(Indicator indicator, State state, String reason);

      void probe(boolean tcp, String target, boolean success, long latencyMs);
   }

   /**
    * REAL forwards both methods to NetworkProbe.
    */
   public interface Prober {
      Result dns(String host, int timeoutMs);

      Result tcp(String host, int port, int timeoutMs);
   }

   /**
    * AndroidNetworkFacts supplies these from platform Wi-Fi and DHCP data.
    */
   public interface WifiFacts {
      boolean isWifiEnabled();

      boolean isAssociated();

      int rssiDbm();

      boolean hasIpAddress();

      boolean hasGateway();

      boolean isDhcpLeaseValid();

      String dnsServer();
   }
}
