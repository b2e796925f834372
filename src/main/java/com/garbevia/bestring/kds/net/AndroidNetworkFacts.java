/*
 * Answers the network cycle's Wi-Fi questions from one snapshot of connection and DHCP info taken
 * at construction; only isWifiEnabled asks the manager again. Without a Wi-Fi manager every answer
 * is false, -127 or null.
 */
package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class AndroidNetworkFacts implements NetworkCycle.WifiFacts {
   private final WifiManager wifiManager;
   private final WifiInfo wifiInfo;
   private final DhcpInfo dhcpInfo;

   public AndroidNetworkFacts(Context context) {
      this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      this.wifiInfo = this.wifiManager != null ? this.wifiManager.getConnectionInfo() : null;
      this.dhcpInfo = this.wifiManager != null ? this.wifiManager.getDhcpInfo() : null;
   }

   public boolean isWifiEnabled() {
      return this.wifiManager != null && this.wifiManager.isWifiEnabled();
   }

   public boolean isAssociated() {
      // A radio that is on but joined to no access point still reports connection info.
      return this.wifiInfo != null && this.wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
   }

   public int rssiDbm() {
      // Reports -127 dBm when there is no connection info.
      return this.wifiInfo != null ? this.wifiInfo.getRssi() : -127;
   }

   public boolean hasIpAddress() {
      return this.dhcpInfo != null && this.dhcpInfo.ipAddress != 0;
   }

   public boolean hasGateway() {
      return this.dhcpInfo != null && this.dhcpInfo.gateway != 0;
   }

   public boolean isDhcpLeaseValid() {
      // Needs a nonzero address, a nonzero gateway and a positive lease duration.
      return this.dhcpInfo != null && this.dhcpInfo.ipAddress != 0 && this.dhcpInfo.gateway != 0 && this.dhcpInfo.leaseDuration > 0;
   }

   /**
    * Prefers dns1, falls back to dns2, and returns null when both are 0; Formatter.formatIpAddress
    * turns the int into dotted form.
    */
   public String dnsServer() {
      if (this.dhcpInfo == null) {
         return null;
      } else if (this.dhcpInfo.dns1 != 0) {
         return Formatter.formatIpAddress(this.dhcpInfo.dns1);
      } else {
         return this.dhcpInfo.dns2 != 0 ? Formatter.formatIpAddress(this.dhcpInfo.dns2) : null;
      }
   }
}
