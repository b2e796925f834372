/*
 * Drives a station close-or-reopen through one dialog whose content is swapped between three
 * screens: the station details, a confirmation ask and an admin-code approval. Each screen is
 * freshly inflated and installed through setContent, and its buttons move forward or back by
 * calling another render method on the same Controller. A submitted code is sent on the write
 * thread, and the result is posted back to the UI thread, where landed or failed runs. The sending
 * flag spans that round trip so that only one request is in flight at a time.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

/**
 * The station sheet: lists company, event, location, clerk, station status and
 * the number of open orders, and offers the one available change to the
 * station (close or reopen).
 *
 * <p>The change is confirmed first and then needs an admin code before it is
 * sent. On a failure the sheet stays open and shows why.
 */
public class StationSheet {

    /**
     * Called only after a successful change, once StationHolder holds the server's state and the
     * dialog has been dismissed.
     */
    public interface OnChanged {
        void stationChanged();
    }

    private StationSheet() {}

    /**
     * requestWindowFeature has to come before setContentView, which first happens inside start
     * through renderStation, so the feature is requested before the Controller is created.
     */
    public static void show(Activity activity, QueueStore store, OnChanged onChanged) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A stray tap outside the dialog cannot drop the admin in the middle of the approval
        // screen.
        dialog.setCanceledOnTouchOutside(false);
        new Controller(activity, dialog, store, onChanged).start();
    }

    /**
     * Holds the state shared across the three screens; each render method replaces the dialog's
     * whole content view.
     */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        private final OnChanged onChanged;

        /**
         * Set by submit once a non-empty code is accepted, and cleared by landed or failed; it is
         * only touched on the UI thread because results come back through post.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store, OnChanged onChanged) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            this.onChanged = onChanged;
        }

        /**
         * Content is rendered before show, so the dialog is never displayed empty.
         */
        void start() {
            renderStation();
            dialog.show();
        }

        /**
         * If the dialog has no window, the content is still set but the transparent background and
         * fixed width are skipped.
         */
        private void setContent(View content, int widthRes) {
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(activity.getResources().getDimensionPixelSize(widthRes),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // ----- identity ------------------------------------------------------

        private void renderStation() {
            // Inflated without a parent, so the root's layout width is ignored; the width comes
            // from setContent.
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_station, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            // The holders are read again on every render, so returning here from the ask shows
            // current values.
            StationState state = StationHolder.get();
            Session session = SessionHolder.get();

            LinearLayout rows = content.findViewById(R.id.stationRows);
            rows.removeAllViews();
            // With no session, the company, event, location and clerk rows show empty values
            // instead of failing.
            addRow(rows, R.string.kds_station_company, session == null ? "" : session.getCompanyName());
            addRow(rows, R.string.kds_station_event, session == null ? "" : session.getEventName());
            addRow(rows, R.string.kds_station_location, session == null ? "" : session.getLocationName());
            addRow(rows, R.string.kds_station_clerk, clerkLine(session));
            addRow(rows, R.string.kds_station_status, activity.getString(statusText(state)));
            // The count is taken at render time and does not update while the sheet stays open.
            addRow(rows, R.string.kds_station_open_orders, String.valueOf(store.getOrders().size()));

            content.findViewById(R.id.stationClose).setOnClickListener(v -> dialog.dismiss());

            Button action = content.findViewById(R.id.stationAction);
            TextView lockNote = content.findViewById(R.id.stationLockNote);
            // If the action is neither CLOSE nor OPEN, configureAction disables the button, so the
            // reopen-labelled listener below cannot fire.
            StationPresenter.Action what = StationPresenter.action(state);
            configureAction(action, lockNote, what);
            boolean closing = what == StationPresenter.Action.CLOSE;
            action.setOnClickListener(v -> renderAsk(closing));

            // The sheet is dismissed before the clerk is signed out, so no sheet is left showing
            // for the previous clerk.
            content.findViewById(R.id.stationSwitchClerk)
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                        AppMenuSheet.signOutClerk(activity);
                    });
        }

        /**
         * For an admin, the clerk's name is passed as the format argument of the admin-suffix
         * string; other clerks show the bare name.
         */
        private String clerkLine(Session session) {
            if (session == null) return "";
            return session.isAdmin()
                    ? activity.getString(R.string.kds_station_admin_suffix, session.getClerkName())
                    : session.getClerkName();
        }

        /**
         * Any status line other than the two closed cases, including an open station, gets the
         * open label.
         */
        private int statusText(StationState state) {
            switch (StationPresenter.statusLine(state)) {
                case CLOSED_BY_OPS:
                    return R.string.kds_station_state_server;
                case CLOSED_HERE:
                    return R.string.kds_station_state_local;
                default:
                    return R.string.kds_station_state_open;
            }
        }

        /**
         * Every branch sets the text, background, text colour, enabled state, alpha and lock-note
         * visibility together, so no branch depends on the button's previous look.
         */
        private void configureAction(Button action, TextView lockNote,
                                     StationPresenter.Action what) {
            switch (what) {
                case CLOSE:
                    action.setText(R.string.kds_station_close);
                    action.setBackgroundResource(R.drawable.bg_button_danger);
                    action.setTextColor(color(R.color.kds_alert_text));
                    action.setEnabled(true);
                    action.setAlpha(1f);
                    lockNote.setVisibility(View.GONE);
                    break;
                case OPEN:
                    action.setText(R.string.kds_station_reopen);
                    action.setBackgroundResource(R.drawable.bg_button_ink);
                    action.setTextColor(color(R.color.kds_paper));
                    action.setEnabled(true);
                    action.setAlpha(1f);
                    lockNote.setVisibility(View.GONE);
                    break;
                default:
                    // No change is possible from here: disable the button and show the lock note
                    action.setText(R.string.kds_station_reopen);
                    action.setBackgroundResource(R.drawable.bg_button_ink);
                    action.setTextColor(color(R.color.kds_paper));
                    action.setEnabled(false);
                    action.setAlpha(.4f);
                    lockNote.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Inflating with the host but without attaching gives the row LinearLayout params; each
         * call adds two children, so the six rows leave twelve views in the host.
         */
        private void addRow(LinearLayout host, int labelRes, String value) {
            View row = LayoutInflater.from(activity).inflate(R.layout.item_station_row, host, false);
            ((TextView) row.findViewById(R.id.stationRowLabel)).setText(labelRes);
            ((TextView) row.findViewById(R.id.stationRowValue)).setText(value);
            host.addView(row);

            // A hairline rule under each row
            View rule = new View(activity);
            rule.setBackgroundColor(color(R.color.kds_field));
            host.addView(rule, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_hairline)));
        }

        // ----- the ask -------------------------------------------------------

        private void renderAsk(boolean closing) {
            // The ask replaces the details screen; Cancel returns through renderStation, which
            // re-reads the holders.
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_station_ask, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            ((TextView) content.findViewById(R.id.askTitle))
                    .setText(closing ? R.string.kds_station_close_title : R.string.kds_station_open_title);
            ((TextView) content.findViewById(R.id.askBody))
                    .setText(closing ? R.string.kds_station_close_body : R.string.kds_station_open_body);

            // Counted again here, so the number can differ from the details screen if the store
            // changed in between.
            int open = store.getOrders().size();
            View warn = content.findViewById(R.id.askWarn);
            // The warning depends on the current station state and the open count, not on the
            // closing flag.
            if (StationPresenter.warnsAboutOpenOrders(StationHolder.get(), open)) {
                warn.setVisibility(View.VISIBLE);
                warn.setBackground(new AndonStyler(activity)
                        .background(AndonLevel.STOP, AndonStyler.PITCH_PANEL_DP));
                ((TextView) content.findViewById(R.id.askWarnHead))
                        .setText(activity.getResources()
                                .getQuantityString(R.plurals.kds_station_still_open, open, open));
            } else {
                warn.setVisibility(View.GONE);
            }

            Button confirm = content.findViewById(R.id.askConfirm);
            confirm.setText(closing ? R.string.kds_station_close_confirm : R.string.kds_station_open_confirm);
            confirm.setBackgroundResource(closing ? R.drawable.bg_button_danger_fill : R.drawable.bg_button_ink);
            confirm.setTextColor(color(closing ? R.color.kds_alert_ink : R.color.kds_paper));

            TextView message = content.findViewById(R.id.askMessage);
            // Confirming does not send anything; it only moves on to the admin-code screen.
            confirm.setOnClickListener(v -> renderApprove(closing));
            content.findViewById(R.id.askCancel).setOnClickListener(v -> renderStation());
            message.setText("");
        }

        // ----- the approval --------------------------------------------------

        /**
         * Asks for the admin code that the station change is sent with, on the same
         * layout as a void approval.
         */
        private void renderApprove(boolean closing) {
            // Reuses the void-approval layout and changes only its subtitle.
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(content, R.dimen.kds_sheet_narrow);

            ((TextView) content.findViewById(R.id.approveSub)).setText(R.string.kds_station_approve_sub);
            EditText code = content.findViewById(R.id.approveCode);
            TextView message = content.findViewById(R.id.approveMessage);
            Button go = content.findViewById(R.id.approveGo);

            // The button and the keyboard action both call submit with the trimmed code, and the
            // sending guard stops a second request if both fire.
            go.setOnClickListener(v -> submit(closing, code.getText().toString().trim(), message, go));
            // Returns true for every editor action, so the keyboard's default handling never runs.
            code.setOnEditorActionListener((v, actionId, event) -> {
                submit(closing, code.getText().toString().trim(), message, go);
                return true;
            });
            // Cancel steps back to the ask screen, not to the details screen.
            content.findViewById(R.id.approveCancel).setOnClickListener(v -> renderAsk(closing));
        }

        /**
         * A code of only spaces is trimmed to empty by the caller and handled like a missing code.
         * A call made while a request is in flight is dropped silently.
         */
        private void submit(boolean closing, String adminCode, TextView message, Button go) {
            if (sending) return;
            if (adminCode.isEmpty()) {
                // An empty code is refused locally without calling the server
                message.setText(R.string.kds_station_refused);
                return;
            }
            // The button is disabled before the request starts and only re-enabled by failed;
            // after landed the dialog is gone.
            sending = true;
            go.setEnabled(false);
            go.setAlpha(.5f);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            // The clerk id is read here, on the UI thread, before the work is handed off.
            long userId = DetailActivity.clerkId();
            KdsLog.info("station", closing ? "shutting the station down" : "opening the station");
            // Any exception from getting the API or from setStation is caught, and both outcomes
            // are posted back, so views are only touched on the UI thread.
            Writes.onWriteThread(() -> {
                try {
                    StationState state =
                            VendorApiHolder.get(activity).setStation(closing, adminCode, userId);
                    post(() -> landed(state));
                } catch (Exception e) {
                    post(() -> failed(e, message, go));
                }
            });
        }

        /**
         * StationHolder is updated before onChanged runs, so the listener sees the new state.
         */
        private void landed(StationState state) {
            sending = false;
            // Keep the state exactly as the server returned it
            StationHolder.set(state);
            KdsLog.info("station", "now " + state.getStatus());
            dialog.dismiss();
            if (onChanged != null) onChanged.stationChanged();
        }

        /**
         * Leaves the approval screen open with the code still in place and the button re-enabled,
         * so the admin can retry.
         */
        private void failed(Exception e, TextView message, Button go) {
            sending = false;
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));
            // A refused code and a server-side lock get their own messages; any other exception is
            // shown as unreachable.
            if (e instanceof VendorApi.StationRefused) {
                message.setText(R.string.kds_station_refused);
            } else if (e instanceof VendorApi.StationServerClosed) {
                message.setText(R.string.kds_station_server_locked);
            } else {
                message.setText(R.string.kds_station_unreachable);
            }
            KdsLog.warn("station", "the change did not take", e);
        }

        /**
         * runOnUiThread runs the task at once when it is already on the UI thread, and otherwise
         * queues it there.
         */
        private void post(Runnable runnable) {
            activity.runOnUiThread(runnable);
        }

        /**
         * Colours are resolved against the activity, so they follow its current day or night
         * resources.
         */
        private int color(int res) {
            return ContextCompat.getColor(activity, res);
        }
    }
}
