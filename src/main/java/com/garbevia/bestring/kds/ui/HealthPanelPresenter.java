package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The Service health panel's rows in order, read from the strip and the
 * indicator table.
 *
 * <p>Service (Order flow, Timeliness) above Connection (Wi-Fi, Local, Internet,
 * Cloud).
 */
public class HealthPanelPresenter {

    /** The six areas the panel diagnoses, in panel order: the service first. */
    public enum Area { ORDER_FLOW, TIMELINESS, WIFI, LOCAL_NETWORK, INTERNET, CLOUD }

    /** One area, with the lamp it should carry. */
    public static final class Row {
        /**
         * The area this row describes.
         */
        public final Area area;
        /**
         * The lamp level shown for the area.
         */
        public final AndonLevel level;

        Row(Area area, AndonLevel level) {
            this.area = area;
            this.level = level;
        }
    }

    private HealthPanelPresenter() {}

    /** The service group sits above the connection group. */
    public static boolean isService(Area area) {
        return area == Area.ORDER_FLOW || area == Area.TIMELINESS;
    }

    /**
     * Rows are always six, in Area order: the two service areas from the strip, then the four
     * connection tiers from the indicator table, all read at the same nowMs.
     */
    public static List<Row> rows(StripPresenter strip, IndicatorStatusTable table, long nowMs) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(Area.ORDER_FLOW, strip.flowLevel(nowMs)));
        rows.add(new Row(Area.TIMELINESS, strip.timelinessLevel(nowMs)));
        rows.add(new Row(Area.WIFI, AndonLevel.of(table.getDisplayState(Indicator.WIFI, nowMs))));
        rows.add(new Row(Area.LOCAL_NETWORK, AndonLevel.of(table.getDisplayState(Indicator.LOCAL_NETWORK, nowMs))));
        rows.add(new Row(Area.INTERNET, AndonLevel.of(table.getDisplayState(Indicator.INTERNET, nowMs))));
        rows.add(new Row(Area.CLOUD, AndonLevel.of(table.getDisplayState(Indicator.CLOUD, nowMs))));
        return rows;
    }

    /** The first connection tier that is not known-good, or null if all four are. */
    public static Row firstBrokenLink(List<Row> rows) {
        // This relies on the rows being in panel order, so the first non-OK connection tier is the
        // one closest to the device.
        for (Row row : rows) {
            if (isService(row.area)) continue;
            // Any level other than OK counts as broken here, including UNKNOWN.
            if (row.level == AndonLevel.OK) continue;
            return row;
        }
        return null;
    }
}
