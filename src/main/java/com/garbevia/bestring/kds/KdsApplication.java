/*
 * Runs once per process start, after the base setup, calling four static start-up hooks in a fixed
 * order: stored theme, crash identity, telemetry, then network monitoring.
 */
package com.garbevia.bestring.kds;

import android.app.Application;

import com.garbevia.bestring.kds.net.NetworkStateMonitor;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.ThemeMode;

public class KdsApplication extends Application {
   public void onCreate() {
      super.onCreate();
      ThemeMode.applyStored(this);
      CrashReporting.applyIdentity(this);
      Telemetry.start(this);
      NetworkStateMonitor.start(this);
   }
}
