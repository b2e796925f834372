/*
 * Shows a help dialog that tells the clerk what the tablet detected, gives a snapshot of the
 * tablet and its links, and sends a help event. show creates a dialog without a title bar and
 * gives it to a Controller. The Controller works out the issue once, when the form is built, fills
 * the form, and waits for Send, a keyboard action on the note, or Close. On submit it logs a
 * HELP_REQUESTED event with a JSON brief, asks the write thread to drain telemetry, and replaces
 * the form with a confirmation in the same dialog.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clerk's way to say, in one tap, "something is wrong".
 *
 * The sheet shows what the tablet detected on its own, a snapshot of the
 * tablet and its links, and takes an optional free-text note.
 */
public class HelpSheet {

    private HelpSheet() {
    }

    /**
     * A new Dialog and Controller are made on every call, so state such as the sending flag
     * belongs to one sheet and does not carry over to the next time it opens.
     */
    public static void show(Activity host, QueueStore store) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Controller(host, dialog, store).start();
    }

    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        /**
         * Read once when the Controller is built; detection, the held flag, the snapshot rows and
         * the payload all read display states from this one table.
         */
        private final IndicatorStatusTable table = NetworkMonitor.table();

        /**
         * Set by the first submit and never cleared on this Controller. A double tap, or a tap
         * plus a keyboard action, therefore logs a single event.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
        }

        void start() {
            renderForm();
            dialog.show();
        }

        /**
         * The width is always the narrow sheet width. The height is the fixed sheet height when
         * wide is true (the form) and wraps the content otherwise. With no window, the content is
         * still set but keeps the default layout.
         */
        private void setContent(View content, boolean wide) {
            dialog.setContentView(content);
            Window w = dialog.getWindow();
            if (w == null) {
                return;
            }
            // Swaps the window's default background for a transparent one, so only the inflated
            // layout draws.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            Resources res = activity.getResources();
            // The confirmation is short, so it wraps its content.
            w.setLayout(res.getDimensionPixelSize(R.dimen.kds_sheet_narrow),
                    wide ? res.getDimensionPixelSize(R.dimen.kds_health_sheet_h)
                            : WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // --- form --------------------------------------------------------

        private void renderForm() {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.sheet_help, null);
            setContent(v, true);

            // One timestamp drives the detection, the held flag, the headline, the explanation and
            // the snapshot, so they all describe the same moment.
            long now = System.currentTimeMillis();
            HelpPresenter.Detected detected = detect(now);
            // True when any link shows RED or UNKNOWN. It is captured here and passed to submit,
            // so the confirmation follows the state at form time even if the link recovers before
            // Send is tapped.
            boolean held = HelpPresenter.willBeHeldLocally(table, now);

            v.findViewById(R.id.helpDelayed)
                    .setVisibility(held ? View.VISIBLE : View.GONE);

            // Derived once, so the brief that is sent matches the headline
            // the clerk was shown.
            ((TextView) v.findViewById(R.id.helpDetected))
                    .setText(headlineText(detected));
            ((TextView) v.findViewById(R.id.helpDetectedSub))
                    .setText(explain(detected, now));

            fillSnapshot(v, now);

            final EditText note = v.findViewById(R.id.helpNote);
            final Button send = v.findViewById(R.id.helpSend);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View b) {
                    // The note is trimmed, so a note of only spaces becomes empty; payload then
                    // leaves it out and the log line says "no note".
                    submit(detected, note.getText().toString().trim(), held);
                }
            });
            // Any keyboard action on the note submits as well.
            note.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int action, KeyEvent ev) {
                    // Returning true consumes every editor action, whatever its kind; the sending
                    // guard in submit stops repeat sends.
                    submit(detected, note.getText().toString().trim(), held);
                    return true;
                }
            });
            v.findViewById(R.id.helpClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View b) {
                    // Closing from the form dismisses the dialog without logging anything.
                    dialog.dismiss();
                }
            });
        }

        private void fillSnapshot(View v, long now) {
            // The session may be null. In that case company, event and location show the "none
            // selected" text, and the clerk row shows "not signed in".
            final Session session = SessionHolder.get();

            LinearLayout tablet = v.findViewById(R.id.helpTablet);
            addRow(tablet, activity.getString(R.string.kds_help_asset),
                    VendorApiHolder.deviceId(activity));
            addRow(tablet, activity.getString(R.string.kds_help_build),
                    activity.getString(R.string.kds_build_line,
                            BuildConfig.FLAVOR,
                            BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE));
            addRow(tablet, activity.getString(R.string.kds_station_company),
                    session == null ? notSelected() : session.getCompanyName());
            addRow(tablet, activity.getString(R.string.kds_station_event),
                    session == null ? notSelected() : session.getEventName());
            addRow(tablet, activity.getString(R.string.kds_station_location),
                    session == null ? notSelected() : session.getLocationName());
            addRow(tablet, activity.getString(R.string.kds_station_clerk),
                    session == null
                            ? activity.getString(R.string.kds_help_not_signed_in)
                            : session.getClerkName());

            LinearLayout links = v.findViewById(R.id.helpConnection);
            // One row per indicator, in the enum's declared order. HelpPresenter searches for a
            // link in the same order.
            for (IndicatorStatusTable.Indicator i
                    : IndicatorStatusTable.Indicator.values()) {
                addRow(links, activity.getString(linkLabel(i)),
                        activity.getString(linkWord(i, now)));
            }
        }

        /**
         * Gathers the inputs HelpPresenter.detect checks, from most to least severe. Example:
         * every link green, the station open, the worst timeliness not OVERDUE, and the arrival
         * gap at or above FLOW_WARN_MINUTES with three open orders gives NO_NEW_ORDERS. The same
         * gap with an empty queue gives NOTHING_DETECTED.
         */
        private HelpPresenter.Detected detect(long now) {
            return HelpPresenter.detect(table, now, StationHolder.get().isOpen(),
                    TimelinessPresenter.worst(store.getOrders(), now),
                    // No arrival for eight minutes while orders are still open.
                    AndonWords.minutesSinceLastArrival(store, now)
                            >= StripPresenter.FLOW_WARN_MINUTES
                            && !store.getOrders().isEmpty());
        }

        // --- send --------------------------------------------------------

        private void submit(HelpPresenter.Detected detected, String note,
                boolean held) {
            // A later call returns here, so the event is logged and the drain queued only once per
            // sheet.
            if (sending) {
                return;
            }
            sending = true;

            // The detected issue was derived when the form was built and is
            // carried into the report, so what is logged matches what the
            // clerk was shown.
            long now = System.currentTimeMillis();
            // The event time is the send time. The detected issue inside the payload still comes
            // from form time.
            Telemetry.logger().log(EventAction.HELP_REQUESTED, now,
                    payload(detected, note));
            KdsLog.info("help", "help requested, issue " + detected.issue
                    + (note.isEmpty() ? ", no note" : ", with a note"));
            // The drain runs through Writes.onWriteThread rather than inside the click handler.
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    Telemetry.drainNow(activity);
                }
            });
            // The same dialog now shows the confirmation; the form's views are replaced.
            renderSent(held);
        }

        /** The brief attached to the help event. */
        private String payload(HelpPresenter.Detected detected, String note) {
            // The brief holds the issue, the link behind it if any, every link's display state,
            // the open order count, whether the station is open, the clerk if signed in, and the
            // note if it is not empty.
            try {
                JSONObject o = new JSONObject();
                o.put("issue", detected.issue.name());
                // A link is present only for LINK_DOWN, LINK_NOT_REPORTING and LINK_DEGRADED.
                if (detected.link != null) {
                    o.put("link", detected.link.name());
                }
                // The link states are read again at send time, so the links map can differ from
                // the links shown when the form was built.
                long now = System.currentTimeMillis();
                JSONObject links = new JSONObject();
                for (IndicatorStatusTable.Indicator i
                        : IndicatorStatusTable.Indicator.values()) {
                    links.put(i.name(),
                            table.getDisplayState(i, now).name());
                }
                o.put("links", links);
                o.put("openOrders", store.getOrders().size());
                o.put("stationOpen", StationHolder.get().isOpen());
                Session s = SessionHolder.get();
                // With no session, the clerk key is left out rather than set to an empty value.
                if (s != null) {
                    o.put("clerk", s.getClerkName());
                }
                if (!note.isEmpty()) {
                    o.put("note", note);
                }
                return o.toString();
            } catch (JSONException e) {
                // If building the JSON throws, a hand-built string is returned. It carries only
                // the issue name and a noteOnly flag, with no link states and no note text.
                return "{\"issue\":\"" + detected.issue.name() + "\",\"noteOnly\":true}";
            }
        }

        // --- confirmation ------------------------------------------------

        private void renderSent(boolean held) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.sheet_help_sent, null);
            // The confirmation uses the wrapping height.
            setContent(v, false);

            ((TextView) v.findViewById(R.id.helpSentTitle))
                    .setText(held ? R.string.kds_help_saved_title
                            : R.string.kds_help_sent_title);
            // When held, the saved title is shown with its explanation line. Otherwise the sent
            // title is shown and the explanation line is hidden.
            if (held) {
                ((TextView) v.findViewById(R.id.helpSentSub))
                        .setText(R.string.kds_help_saved_sub);
            } else {
                v.findViewById(R.id.helpSentSub).setVisibility(View.GONE);
            }

            v.findViewById(R.id.helpSentDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View b) {
                    dialog.dismiss();
                }
            });
        }

        // --- words -------------------------------------------------------

        private int headline(HelpPresenter.Detected detected) {
            // Maps each issue to its headline string; NOTHING_DETECTED falls to the default
            // branch.
            switch (detected.issue) {
                case LINK_DOWN:
                    return R.string.kds_help_link_down;
                case LINK_NOT_REPORTING:
                    return R.string.kds_help_link_unknown;
                case LINK_DEGRADED:
                    return R.string.kds_help_link_degraded;
                case STATION_CLOSED:
                    return R.string.kds_help_station_closed;
                case ORDERS_RUNNING_LONG:
                    return R.string.kds_help_running_long;
                case NO_NEW_ORDERS:
                    return R.string.kds_help_no_new;
                default:
                    return R.string.kds_help_nothing;
            }
        }

        /**
         * The three connection headlines take the link label as a format argument; the other
         * headlines are fetched without arguments. This relies on link being non-null only for
         * those three issues.
         */
        private String headlineText(HelpPresenter.Detected detected) {
            int res = headline(detected);
            return detected.link == null
                    ? activity.getString(res)
                    : activity.getString(res,
                            activity.getString(linkLabel(detected.link)));
        }

        private String explain(HelpPresenter.Detected detected, long now) {
            switch (detected.issue) {
                case LINK_DOWN:
                case LINK_NOT_REPORTING:
                case LINK_DEGRADED:
                    // The explanation reads the link's display state at now, the same instant used
                    // to detect the issue.
                    return activity.getString(linkMeaning(detected.link, now));
                case STATION_CLOSED:
                    return activity.getString(R.string.kds_help_station_closed_sub);
                case ORDERS_RUNNING_LONG:
                    // The elapsed time of the oldest open order, as formatted by
                    // QueuePresenter.formatElapsed.
                    return activity.getString(R.string.kds_help_running_long_sub,
                            QueuePresenter.formatElapsed(
                                    AndonWords.oldestOpenMs(store, now)));
                case NO_NEW_ORDERS:
                    // The minutes value is passed as the format argument.
                    return activity.getString(R.string.kds_help_no_new_sub,
                            AndonWords.minutesSinceLastArrival(store, now));
                default:
                    return activity.getString(R.string.kds_help_nothing_sub);
            }
        }

        /**
         * Longer text per link and level. UNKNOWN is checked first, so it gets one shared string
         * for every link.
         */
        private int linkMeaning(IndicatorStatusTable.Indicator i, long now) {
            AndonLevel level = AndonLevel.of(table.getDisplayState(i, now));
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_health_unknown;
            }
            switch (i) {
                case WIFI:
                    return level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_wifi_warn
                            : R.string.kds_health_wifi_stop;
                case LOCAL_NETWORK:
                    return level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_local_warn
                            : R.string.kds_health_local_stop;
                case INTERNET:
                    return level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_internet_warn
                            : R.string.kds_health_internet_stop;
                // The default branch has no WARN string, so any level other than OK or UNKNOWN on
                // a link reaching it gets the stop string.
                default:
                    return level == AndonLevel.OK ? R.string.kds_health_cloud_ok
                            : R.string.kds_health_cloud_stop;
            }
        }

        /**
         * Any indicator not named here gets the cloud label.
         */
        private int linkLabel(IndicatorStatusTable.Indicator i) {
            switch (i) {
                case WIFI:
                    return R.string.kds_link_wifi;
                case LOCAL_NETWORK:
                    return R.string.kds_link_local;
                case INTERNET:
                    return R.string.kds_link_internet;
                default:
                    return R.string.kds_link_cloud;
            }
        }

        /**
         * Short status word for a snapshot row. WIFI has its own three words and CLOUD has two (ok
         * or stop); the other links share up, slow and down.
         */
        private int linkWord(IndicatorStatusTable.Indicator i, long now) {
            AndonLevel level = AndonLevel.of(table.getDisplayState(i, now));
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_link_unknown_word;
            }
            if (i == IndicatorStatusTable.Indicator.WIFI) {
                return level == AndonLevel.OK ? R.string.kds_wifi_ok
                        : level == AndonLevel.WARN ? R.string.kds_wifi_weak
                        : R.string.kds_wifi_none;
            }
            if (i == IndicatorStatusTable.Indicator.CLOUD) {
                return level == AndonLevel.OK ? R.string.kds_cloud_ok
                        : R.string.kds_cloud_stop;
            }
            return level == AndonLevel.OK ? R.string.kds_link_up
                    : level == AndonLevel.WARN ? R.string.kds_link_slow
                    : R.string.kds_link_down;
        }

        private String notSelected() {
            return activity.getString(R.string.kds_help_none_selected);
        }

        /** Inflates one label/value row into the given host. */
        private void addRow(LinearLayout host, String label, String value) {
            // The row is inflated against host with attachToRoot false and then added, so it takes
            // host's layout params.
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_help_row, host, false);
            ((TextView) row.findViewById(R.id.helpRowLabel)).setText(label);
            ((TextView) row.findViewById(R.id.helpRowValue)).setText(value);
            host.addView(row);
        }
    }
}
