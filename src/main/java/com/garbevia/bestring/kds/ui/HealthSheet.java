/*
 * Shows a dialog with six health rows: order flow and timeliness under a service heading, then
 * Wi-Fi, local network, internet and cloud under a connection heading. The Controller builds a
 * StripPresenter from the network monitor's indicator table and a Facts adapter over the queue.
 * Each render asks HealthPanelPresenter.rows for the current levels and rebuilds every row view.
 * Each row gets a lamp, a glyph, a state word, a meaning and an action text, chosen by area and
 * level. A main-looper Handler re-renders once a second from when the dialog is shown until it is
 * dismissed or the activity is destroyed.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.ui.HealthPanelPresenter.Area;
import com.garbevia.bestring.kds.ui.HealthPanelPresenter.Row;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * The Service health panel.
 *
 * <p>Six rows in two groups - the service (Order flow, Timeliness) above the
 * connection that carries it (Wi-Fi, Local network, Internet, Cloud) - each
 * carrying a lamp, a glyph, a word, what the state means, and what to do about it.
 *
 * <p>Connection states come out of {@link IndicatorStatusTable}; all rows are
 * re-read about once a second while the sheet is open.
 */
public class HealthSheet {

    /**
     * Interval between re-renders; each render discards and rebuilds every row view.
     */
    private static final long TICK_MS = 1000;

    private HealthSheet() {}

    /**
     * Unlike FindOrderSheet, inflation and window sizing happen inside Controller.start.
     */
    public static void show(@NonNull final Activity activity, @NonNull final QueueStore store) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Controller(activity, dialog, store).start();
    }

    private static final class Controller {

        /**
         * Supplies the order flow and timeliness levels; it is given the same indicator table that
         * the connection rows read.
         */
        private final StripPresenter strip;

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        /**
         * Field initializers run before the constructor body, so table is already set when the
         * strip is built with it.
         */
        private final IndicatorStatusTable table = NetworkMonitor.table();
        private final AndonStyler styler;
        /**
         * Assigned in start(); render must not run before that. The first render and the first
         * tick both come after the assignment.
         */
        private LinearLayout host;

        /** Re-renders every row once a second while the sheet is open. */
        private final Handler ticker = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                // A sheet whose activity was destroyed without a dismiss stops here.
                if (activity.isDestroyed()) return;
                render(System.currentTimeMillis());
                // Reschedules itself, so the ticker keeps running until its callbacks are removed
                // or the activity is destroyed.
                ticker.postDelayed(this, TICK_MS);
            }
        };

        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            // The styler maps each AndonLevel to the lamp background, glyph and ink colour used by
            // addRow.
            this.styler = new AndonStyler(activity);
            this.strip = new StripPresenter(table, new PanelFacts(store));
        }

        void start() {
            // Inflated with a null parent; the window gets a fixed width and a fixed height from
            // two dimensions instead of wrapping its content.
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_health, null);
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(
                        activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.kds_health_sheet_h));
            }
            this.host = content.findViewById(R.id.healthRows);

            content.findViewById(R.id.healthClose).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { close(); }
            });
            // Beat while it is on screen, stop the moment it is dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) {
                    // Covers every way the dialog can close, including those that bypass close().
                    // Removing callbacks that are already gone is harmless.
                    ticker.removeCallbacks(tick);
                }
            });

            // Renders once synchronously so the dialog opens with content. The posted tick renders
            // again shortly after and then repeats every TICK_MS.
            render(System.currentTimeMillis());
            dialog.show();
            ticker.post(tick);
        }

        private void close() {
            // Stops the ticker before dismissing; the dismiss listener removes the callbacks
            // again.
            ticker.removeCallbacks(tick);
            dialog.dismiss();
        }

        /**
         * placedGroup inserts the connection heading exactly once, before the first non-service
         * row. This relies on rows() returning both service rows first, so the heading lands after
         * TIMELINESS.
         */
        private void render(long nowMs) {
            List<Row> rows = HealthPanelPresenter.rows(strip, table, nowMs);
            host.removeAllViews();
            boolean placedGroup = false;
            addGroup(R.string.kds_health_group_service, false);
            for (Row row : rows) {
                if (!placedGroup && !HealthPanelPresenter.isService(row.area)) {
                    addGroup(R.string.kds_health_group_connection, true);
                    placedGroup = true;
                }
                addRow(row, nowMs);
            }
        }

        private void addGroup(int heading, boolean spaceAbove) {
            TextView label = new TextView(activity);
            label.setText(heading);
            label.setAllCaps(true);
            // Letter spacing is in ems: 0.12 widens the spacing of the all-caps heading by about
            // an eighth of the text size.
            label.setLetterSpacing(0.12f);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setTextColor(color(R.color.kds_ink2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The connection heading gets the larger kds_sp3 gap to separate it from the service
            // rows above; the service heading sits near the top with kds_sp1.
            lp.topMargin = dimen(spaceAbove ? R.dimen.kds_sp3 : R.dimen.kds_sp1);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(label, lp);
        }

        private void addRow(Row row, long nowMs) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_health_row, host, false);

            View lamp = view.findViewById(R.id.healthLamp);
            // Lamp, glyph and ink all come from the styler for the same level, so the label and
            // the word share the lamp's colour.
            lamp.setBackground(styler.background(row.level, AndonStyler.PITCH_TILE_DP));

            View glyph = view.findViewById(R.id.healthGlyph);
            glyph.setBackground(styler.glyph(row.level));

            int ink = styler.ink(row.level);
            TextView strapLabel = view.findViewById(R.id.healthLabel);
            TextView word = view.findViewById(R.id.healthWord);
            strapLabel.setText(areaLabel(row.area));
            strapLabel.setTextColor(ink);
            word.setText(stateWord(row, nowMs));
            word.setTextColor(ink);

            ((TextView) view.findViewById(R.id.healthName)).setText(areaLabel(row.area));
            ((TextView) view.findViewById(R.id.healthMeaning)).setText(meaning(row, nowMs));
            ((TextView) view.findViewById(R.id.healthAction)).setText(action(row));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(view, lp);
        }

        // ---- row taxonomy ----

        private int areaLabel(Area area) {
            // CLOUD is reached through default, so any Area not listed also gets the cloud label.
            switch (area) {
                case ORDER_FLOW:     return R.string.kds_area_flow;
                case TIMELINESS:     return R.string.kds_area_timeliness;
                case WIFI:           return R.string.kds_link_wifi;
                case LOCAL_NETWORK:  return R.string.kds_link_local;
                case INTERNET:       return R.string.kds_link_internet;
                default:             return R.string.kds_link_cloud;
            }
        }

        /** The short state word shown beside the area label. */
        private String stateWord(Row row, long nowMs) {
            // The order flow word depends on the row's level. The timeliness word is computed by
            // AndonWords from the store and the time, without reading row.level.
            if (HealthPanelPresenter.isService(row.area)) {
                return row.area == Area.ORDER_FLOW
                        ? AndonWords.flow(activity, store, row.level, nowMs)
                        : AndonWords.timeliness(activity, store, nowMs);
            }
            return activity.getString(linkWord(row));
        }

        private int linkWord(Row row) {
            // UNKNOWN is checked before the area, so every link shows the same unknown word. CLOUD
            // has only two words: any level other than OK gets the stop word. Default covers
            // LOCAL_NETWORK and INTERNET; service areas never reach here, because stateWord
            // handles them first.
            if (row.level == AndonLevel.UNKNOWN) return R.string.kds_link_unknown_word;
            switch (row.area) {
                case WIFI:  return row.level == AndonLevel.OK ? R.string.kds_wifi_ok
                        : row.level == AndonLevel.WARN ? R.string.kds_wifi_weak : R.string.kds_wifi_none;
                case CLOUD: return row.level == AndonLevel.OK ? R.string.kds_cloud_ok : R.string.kds_cloud_stop;
                default:    return row.level == AndonLevel.OK ? R.string.kds_link_up
                        : row.level == AndonLevel.WARN ? R.string.kds_link_slow : R.string.kds_link_down;
            }
        }

        /** What the row's state means. */
        private String meaning(Row row, long nowMs) {
            // An unknown connection row gets one shared message; service rows keep their own
            // per-level text, since this check skips them.
            if (!HealthPanelPresenter.isService(row.area) && row.level == AndonLevel.UNKNOWN) {
                return activity.getString(R.string.kds_health_unknown);
            }
            switch (row.area) {
                case ORDER_FLOW:
                    switch (row.level) {
                        // The stop text is formatted with the number of open orders, and the warn
                        // text with minutes since the last arrival, both read live from the store.
                        case STOP:    return activity.getString(R.string.kds_health_flow_stop,
                                store.getOrders().size());
                        case WARN:    return activity.getString(R.string.kds_health_flow_warn,
                                AndonWords.minutesSinceLastArrival(store, nowMs));
                        case OFF:     return activity.getString(R.string.kds_health_flow_off);
                        case UNKNOWN: return activity.getString(R.string.kds_health_flow_unknown);
                        default:      return activity.getString(R.string.kds_health_flow_ok);
                    }
                case TIMELINESS:
                    // Any timeliness level other than STOP or WARN gets the ok text.
                    return activity.getString(row.level == AndonLevel.STOP ? R.string.kds_health_time_stop
                            : row.level == AndonLevel.WARN ? R.string.kds_health_time_warn
                            : R.string.kds_health_time_ok);
                case WIFI:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_wifi_warn
                            : R.string.kds_health_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_local_warn
                            : R.string.kds_health_local_stop);
                case INTERNET:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_internet_warn
                            : R.string.kds_health_internet_stop);
                default:
                    // As in linkWord, the cloud row has two outcomes: OK, or the stop text for
                    // every other level.
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_cloud_ok
                            : R.string.kds_health_cloud_stop);
            }
        }

        /** What to do about the row's state. */
        private String action(Row row) {
            // Order flow OFF has no case of its own and falls to default, giving the flow ok
            // action. Connection rows in the OK state also reuse the flow ok action string.
            if (!HealthPanelPresenter.isService(row.area) && row.level == AndonLevel.UNKNOWN) {
                return activity.getString(R.string.kds_act_unknown);
            }
            switch (row.area) {
                case ORDER_FLOW:
                    switch (row.level) {
                        case STOP:    return activity.getString(R.string.kds_health_flow_act_stop);
                        case WARN:    return activity.getString(R.string.kds_health_flow_act_warn);
                        case UNKNOWN: return activity.getString(R.string.kds_health_flow_act_unknown);
                        default:      return activity.getString(R.string.kds_health_flow_act_ok);
                    }
                case TIMELINESS:
                    return activity.getString(row.level == AndonLevel.STOP ? R.string.kds_health_time_act_stop
                            : row.level == AndonLevel.WARN ? R.string.kds_health_time_act_warn
                            : R.string.kds_health_time_act_ok);
                case WIFI:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_wifi_warn : R.string.kds_act_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_local_warn : R.string.kds_act_local_stop);
                case INTERNET:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_internet_warn : R.string.kds_act_internet_stop);
                default:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : R.string.kds_act_cloud_stop);
            }
        }

        private int color(int id) { return ContextCompat.getColor(activity, id); }

        private int dimen(int id) { return activity.getResources().getDimensionPixelSize(id); }
        /** The strip's Facts, rebuilt from the live queue. */
        private static final class PanelFacts implements StripPresenter.Facts {
            private final QueueStore store;
            PanelFacts(QueueStore store) { this.store = store; }
            @Override public boolean isStationOpen() { return StationHolder.get().isOpen(); }
            @Override public int openOrderCount() { return store.getOrders().size(); }
            @Override public int minutesSinceLastArrival() {
                return AndonWords.minutesSinceLastArrival(store, System.currentTimeMillis());
            }
            @Override public long oldestOpenMs() {
                return AndonWords.oldestOpenMs(store, System.currentTimeMillis());
            }
            @Override public TimelinessPresenter.Level worstTimeliness() {
                return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
            }
        }
    }
}
