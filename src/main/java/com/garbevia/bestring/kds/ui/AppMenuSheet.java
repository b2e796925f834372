/*
 * Builds and shows the app menu as a new untitled dialog on each call. Six rows are added in a
 * fixed order, each with a label and a current value, and each tap first dismisses the menu and
 * then opens another sheet, cycles the display mode or starts a sign-out. The Health value comes
 * from a StripPresenter over the shared NetworkMonitor table and the queue store, so it matches
 * what the status strip would say. Both sign-out paths end in signOutClerk, which clears session,
 * crash-reporting identity, undo tray and station state before restarting at sign-in. From the
 * menu, the company path first asks for confirmation and clears the saved station binding.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.telemetry.KdsLog;

/**
 * The app menu, opened from the top bar: health, station, help, display mode
 * and the two sign-out rows.
 */
public class AppMenuSheet {

    private AppMenuSheet() {}

    /**
     * Each call inflates a new layout and dialog, so the values beside the rows are read once when
     * the menu opens and are not refreshed while it stays up.
     */
    public static void show(Activity activity, QueueStore store) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(activity).inflate(R.layout.sheet_menu, null);
        dialog.setContentView(root);
        // The window is checked for null before styling. When present, it gets a transparent
        // background so only the inflated layout draws, a fixed width from the sheet dimension and
        // a height that wraps the rows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        root.findViewById(R.id.menuClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout rows = root.findViewById(R.id.menuRows);
        Session session = SessionHolder.get();
        long now = System.currentTimeMillis();

        // Every row action dismisses the menu before anything else, so the next sheet or dialog
        // does not open on top of it.
        addRow(activity, rows, activity.getString(R.string.kds_menu_health),
                healthSummary(activity, store, now), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                HealthSheet.show(activity, store);
            }
        });
        addRow(activity, rows, activity.getString(R.string.kds_menu_station),
                stationWord(activity), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The station sheet's change callback only logs; the menu is already dismissed and
                // is not rebuilt.
                StationSheet.show(activity, store, new StationSheet.OnChanged() {
                    @Override
                    public void stationChanged() {
                        KdsLog.info("menu", "station changed from the menu");
                    }
                });
            }
        });
        addRow(activity, rows, activity.getString(R.string.kds_menu_help), "",
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        HelpSheet.show(activity, store);
                    }
                });
        // The value is the label of the current theme mode. A tap sets ThemeMode.next of that
        // mode, so repeated opens step through the modes one at a time.
        addRow(activity, rows, activity.getString(R.string.kds_menu_display),
                activity.getString(ThemeMode.label(ThemeMode.get(activity))), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ThemeMode.set(activity, ThemeMode.next(ThemeMode.get(activity)));
                    }
                });
        // Both sign-out rows pass danger as true for the alert styling. With no session, the clerk
        // and company values fall back to empty strings instead of reading a null session.
        addRow(activity, rows, activity.getString(R.string.kds_menu_sign_out),
                session == null ? "" : session.getClerkName(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        signOutClerk(activity);
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_sign_out_company),
                session == null ? "" : session.getCompanyName(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        confirmSignOutCompany(activity);
                    }
                });

        dialog.show();
    }

    // === the two destructive exits ==========================================

    static void confirmSignOutCompany(final Activity activity) {
        // Cancel has no listener, so it only closes the confirmation; the sign-out runs only from
        // the positive button.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.kds_sign_out_company_title)
                .setMessage(R.string.kds_sign_out_company_body)
                .setNegativeButton(R.string.kds_cancel, null)
                .setPositiveButton(R.string.kds_sign_out_company_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                signOutCompany(activity);
                            }
                        })
                .show();
    }

    /** Clears the saved station binding, then ends the clerk's session as well. */
    static void signOutCompany(Activity activity) {
        // The station binding goes first, then the same teardown as a clerk sign-out, so a company
        // sign-out includes everything a clerk sign-out clears.
        VendorApiHolder.credentials(activity).clearStationBinding();
        signOutClerk(activity);
    }

    /** Ends the clerk's session and returns to sign-in. */
    static void signOutClerk(Activity activity) {
        KdsLog.info("menu", "clerk signed out");
        // Session, crash identity, undo tray and station state are all cleared before sign-in is
        // started, so the next screen starts with none of them.
        SessionHolder.clear();
        // Each of the four crash-reporting identifiers is reset to null, matching the session
        // cleared just above.
        CrashReporting.setCompanyId(null);
        CrashReporting.setLocationId(null);
        CrashReporting.setClerkId(null);
        CrashReporting.setAssetId(null);
        UndoTray.clear();
        // Station state is cleared along with the session.
        StationHolder.clear();

        // CLEAR_TOP removes any activities above an existing sign-in instance in the task. finish
        // then ends this screen so back does not return to it.
        activity.startActivity(new Intent(activity, SignInActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    // === summaries shown beside each row ====================================

    /** The value beside Station: whether it is open or closed, and by whom. */
    private static String stationWord(Activity activity) {
        // Only the two closed statuses get their own words; every other value of statusLine reads
        // as open.
        switch (StationPresenter.statusLine(StationHolder.get())) {
            case CLOSED_BY_OPS:
                return activity.getString(R.string.kds_station_word_ops);
            case CLOSED_HERE:
                return activity.getString(R.string.kds_station_word_closed);
            default:
                return activity.getString(R.string.kds_station_open);
        }
    }

    /** The value beside Health: the worst area and its severity, or normal. */
    private static String healthSummary(Activity activity, QueueStore store, long now) {
        // A new StripPresenter is built each time the menu opens, over the shared table and a
        // MenuFacts view of the store. The summary therefore uses the same area ranking as the
        // strip at this moment.
        StripPresenter strip = new StripPresenter(NetworkMonitor.table(), new MenuFacts(store));
        StripPresenter.Area worst = strip.worstArea(now);
        // OK and OFF both read as normal, OFF being an area that is not governing. Otherwise, a
        // worst area of Timeliness at STOP, for example, fills the summary string with the
        // Timeliness name and the stopped severity, while WARN gives the attention severity.
        if (worst.level == AndonLevel.OK || worst.level == AndonLevel.OFF) {
            return activity.getString(R.string.kds_health_normal);
        }
        return activity.getString(R.string.kds_health_summary,
                areaName(activity, worst.name), severity(activity, worst.level));
    }

    private static String areaName(Activity activity, StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW:  return activity.getString(R.string.kds_area_flow);
            case TIMELINESS:  return activity.getString(R.string.kds_area_timeliness);
            default:          return activity.getString(R.string.kds_area_connection);
        }
    }

    private static String severity(Activity activity, AndonLevel level) {
        // Only STOP and UNKNOWN get their own words, and every other level shares the attention
        // wording. OK and OFF never reach here from healthSummary, which returns normal for them
        // first.
        switch (level) {
            case STOP:
                return activity.getString(R.string.kds_severity_stopped);
            case UNKNOWN:
                return activity.getString(R.string.kds_severity_unknown);
            case WARN:
            case OK:
            case OFF:
            default:
                return activity.getString(R.string.kds_severity_attention);
        }
    }

    // === rows ===============================================================

    /** A null action draws the row greyed out. */
    private static void addRow(Activity activity, LinearLayout rows, String label, String value,
            boolean danger, final View.OnClickListener action) {
        View row = LayoutInflater.from(activity).inflate(R.layout.item_menu_row, rows, false);
        TextView labelView = row.findViewById(R.id.menuRowLabel);
        TextView valueView = row.findViewById(R.id.menuRowValue);
        labelView.setText(label);
        valueView.setText(value);
        if (danger) {
            row.setBackgroundResource(R.drawable.bg_menu_row_danger);
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.kds_alert_text));
        }
        // A greyed row also gets no click listener, so tapping it does nothing.
        if (action == null) {
            row.setAlpha(0.45f);
        } else {
            row.setOnClickListener(action);
        }
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only rows after the first get a top margin, so the spacing falls between rows and not
        // above the first one.
        if (rows.getChildCount() > 0) {
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
        }
        rows.addView(row, lp);
    }

    /** Adapts {@link QueueStore} to the StripPresenter facts (same as Chrome's). */
    private static final class MenuFacts implements StripPresenter.Facts {
        private final QueueStore store;

        MenuFacts(QueueStore store) {
            this.store = store;
        }

        @Override public boolean isStationOpen() { return StationHolder.get().isOpen(); }
        @Override public int openOrderCount() { return store.getOrders().size(); }
        @Override public int minutesSinceLastArrival() {
            return Chrome.minutesSinceLastArrival(store, System.currentTimeMillis());
        }
        @Override public long oldestOpenMs() { return Chrome.oldestOpenMs(store, System.currentTimeMillis()); }
        @Override public TimelinessPresenter.Level worstTimeliness() {
            return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
        }
    }
}
