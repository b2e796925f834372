/*
 * Holds the latest state and reason per network indicator, delaying downgrades and ageing out old
 * rows. Unless a record is immediate, a worse state needs two consecutive readings, and reads
 * return UNKNOWN once a row passes the stale threshold. Every public method is synchronized on the
 * table.
 */
package com.garbevia.bestring.kds.net;

import java.util.EnumMap;
import java.util.Map;

public final class IndicatorStatusTable {
   public static final long STALE_THRESHOLD_MS = 180000L;
   private final Map<Indicator, Row> rows = new EnumMap<>(Indicator.class);

   public synchronized void record(Indicator indicator, State state, String reason, long nowMs, boolean immediate) {
      Row row = this.rows.get(indicator);
      if (row == null) {
         row = new Row();
         this.rows.put(indicator, row);
         row.state = state;
         row.reason = reason;
         row.updatedAtMs = nowMs;
      } else {
         // Example: a GREEN row gets RED at t=0, which only counts one pending downgrade and
         // refreshes the time; a second worse reading, YELLOW or RED, at t=5000 is applied, while
         // an equal or better reading in between applies at once and resets the count.
         boolean worse = this.severity(state) > this.severity(row.state);
         // A worsening state is only applied once it has been seen twice in a row
         if (worse && !immediate) {
            row.pendingDowngrades++;
            row.updatedAtMs = nowMs;
            if (row.pendingDowngrades < 2) {
               return;
            }
         }

         row.state = state;
         row.reason = reason;
         row.updatedAtMs = nowMs;
         row.pendingDowngrades = 0;
      }
   }

   public synchronized State getDisplayState(Indicator indicator, long nowMs) {
      Row row = this.rows.get(indicator);
      if (row == null) {
         return State.UNKNOWN;
      } else {
         // Strictly greater, so a row exactly 180000 ms old still shows its state.
         return nowMs - row.updatedAtMs > STALE_THRESHOLD_MS ? State.UNKNOWN : row.state;
      }
   }

   public synchronized long nextStaleAtMs(long nowMs) {
      long next = Long.MAX_VALUE;
      for (Row row : this.rows.values()) {
         if (row != null) {
            // The +1 matches that strict test, giving the first instant a row reads stale; already
            // stale rows are skipped, and Long.MAX_VALUE means none remain.
            long at = row.updatedAtMs + STALE_THRESHOLD_MS + 1L;
            if (at > nowMs) {
               next = Math.min(next, at);
            }
         }
      }

      return next;
   }

   public synchronized String getReason(Indicator indicator, long nowMs) {
      Row row = this.rows.get(indicator);
      return row != null && nowMs - row.updatedAtMs <= STALE_THRESHOLD_MS ? row.reason : null;
   }

   public synchronized State worst(long nowMs) {
      State worst = State.GREEN;
      // Unrecorded indicators read UNKNOWN, so GREEN comes back only when all four are fresh and
      // green.
      for (Indicator indicator : Indicator.values()) {
         State state = this.getDisplayState(indicator, nowMs);
         if (this.severity(state) > this.severity(worst)) {
            worst = state;
         }
      }

      return worst;
   }

   public synchronized Indicator firstFailing(long nowMs) {
      for (Indicator indicator : Indicator.values()) {
         if (this.getDisplayState(indicator, nowMs) != State.GREEN) {
            return indicator;
         }
      }

      return null;
   }

   /**
    * UNKNOWN ranks between YELLOW and RED, so it beats YELLOW in worst() and counts as a downgrade
    * from YELLOW.
    */
   private int severity(State s) {
      switch (s) {
         case GREEN:
            return 0;
         case YELLOW:
            return 1;
         case RED:
            return 3;
         default:
            return 2;
      }
   }

   private static final class Row {
      State state;
      String reason;
      long updatedAtMs;
      int pendingDowngrades;
   }

   public enum Indicator {
      WIFI,
      LOCAL_NETWORK,
      INTERNET,
      CLOUD;
   }

   public enum State {
      GREEN,
      YELLOW,
      RED,
      UNKNOWN;
   }
}
