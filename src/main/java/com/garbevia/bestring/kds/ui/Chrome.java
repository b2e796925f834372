/*
 * Drives the status strip and top bar on a screen. The constructor looks up the lamp, the three
 * tiles and the bar views, builds a ConnectionPresenter and a StripPresenter over the one
 * NetworkMonitor table, then binds the identity line and top-bar taps once. After that the screen
 * calls render with its own now to repaint tiles and lamp, and calls the count setters whenever
 * counts change. Level decisions stay in the presenters, wording comes from AndonWords, and
 * colours and stripes come from AndonStyler.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

/**
 * The status strip and top bar shared by screens.
 *
 * <p>One class, not per-screen copies, so the strip reads the one
 * {@link IndicatorStatusTable} and says the same thing wherever the clerk
 * looks.  It also wires the controls the bar carries: Find, the app menu and
 * the manual refresh on the new-orders count.
 */
public class Chrome {

    private final Activity activity;
    private final AndonStyler styler;
    private final ConnectionPresenter connection;
    private final StripPresenter strip;

    private final View lamp;
    private final View lampGlyph;
    private final TextView lampWord;
    private final Tile flow;
    private final Tile timeliness;
    private final Tile conn;

    /**
     * The layout must hold the lamp views and all three tile roots, since they are looked up and
     * used without null checks; only the top-bar controls are optional.
     */
    public Chrome(Activity activity, QueueStore store) {
        this.activity = activity;
        this.styler = new AndonStyler(activity);
        this.connection = new ConnectionPresenter(NetworkMonitor.table());
        this.strip = new StripPresenter(NetworkMonitor.table(), new StoreFacts(store));

        this.lamp = activity.findViewById(R.id.lamp);
        this.lampGlyph = activity.findViewById(R.id.lampGlyph);
        this.lampWord = activity.findViewById(R.id.lampWord);
        this.flow = new Tile(activity.findViewById(R.id.tileFlow));
        this.timeliness = new Tile(activity.findViewById(R.id.tileTimeliness));
        this.conn = new Tile(activity.findViewById(R.id.tileConnection));

        bindIdentity();
        bindSheets(store);
    }

    /**
     * Wire the top-bar actions.  A control missing from this screen's layout is
     * logged and skipped, never a crash.
     */
    private void bindSheets(QueueStore store) {
        View find = activity.findViewById(R.id.findOrder);
        View menu = activity.findViewById(R.id.appMenu);
        // The warning names which of the two controls is absent, and each control that is present
        // is still wired on its own below.
        if (find == null || menu == null) {
            KdsLog.warn("chrome", "top bar controls missing: find="
                    + (find != null) + " menu=" + (menu != null));
        }
        if (find != null) {
            find.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindOrderSheet.show(activity, store);
                }
            });
        }
        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMenuSheet.show(activity, store);
                }
            });
        }

        View newCount = activity.findViewById(R.id.newCount);
        if (newCount != null) {
            newCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KdsLog.info("chrome", "queue refresh asked for by hand");
                    // A tap starts the poll service with no check on whether it is already
                    // running.
                    activity.startService(new Intent(activity, QueuePollService.class));
                }
            });
        }
    }

    /** The identity line: "event · clerk", plus the environment label when it is not empty. */
    static String eyebrowText(Context context, Session session) {
        // With an empty environment label, the line is just the formatted event and clerk; with a
        // label, the label follows after three spaces.
        String who = context.getString(R.string.kds_dot_sep, session.getEventName(), session.getClerkName());
        String env = context.getString(R.string.kds_env_label);
        return env.isEmpty() ? who : who + "   " + env;
    }

    private void bindIdentity() {
        TextView eyebrow = activity.findViewById(R.id.barEyebrow);
        TextView location = activity.findViewById(R.id.barLocation);
        View badge = activity.findViewById(R.id.barAdminBadge);

        Session session = SessionHolder.get();
        if (session == null) {
            // No session: placeholders, never a guessed identity.
            eyebrow.setText(R.string.kds_bar_eyebrow_placeholder);
            location.setText(R.string.kds_bar_location_placeholder);
            badge.setVisibility(View.GONE);
            return;
        }
        // The admin badge shows only for admin sessions and is hidden both for other sessions and
        // when there is no session.
        eyebrow.setText(eyebrowText(activity, session));
        location.setText(session.getLocationName());
        badge.setVisibility(session.isAdmin() ? View.VISIBLE : View.GONE);
    }

    /** Swap the count tiles for a single button back to the queue. */
    public void showBackToQueue(View.OnClickListener onBack) {
        // Needs both backToQueue and queueCounts in the layout; the counts are hidden, not
        // removed, and nothing here shows them again.
        View back = activity.findViewById(R.id.backToQueue);
        activity.findViewById(R.id.queueCounts).setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(onBack);
    }

    /** Set the ready-orders count. */
    public void setReadyCount(int ready) {
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(ready));
    }

    /** Set the three count tiles: new / started / ready. */
    public void setQueueCounts(int added, int started, int ready) {
        ((TextView) activity.findViewById(R.id.newCountN)).setText(String.valueOf(added));
        ((TextView) activity.findViewById(R.id.startedCountN)).setText(String.valueOf(started));
        ((TextView) activity.findViewById(R.id.readyCountN)).setText(String.valueOf(ready));
    }

    /** Re-paint the strip and the lamp. */
    public void render(long now) {
        // The three levels feed the tiles, and worstArea below ranks the areas again for the lamp,
        // all against the same now.
        AndonLevel flowLevel = strip.flowLevel(now);
        AndonLevel timeLevel = strip.timelinessLevel(now);
        AndonLevel connLevel = strip.connectionLevel(now);

        flow.bind(activity.getString(R.string.kds_area_flow), flowWord(flowLevel, now), flowLevel);
        timeliness.bind(activity.getString(R.string.kds_area_timeliness), timelinessWord(now), timeLevel);
        // The word names the first failing indicator: a yellow Wi-Fi reads Wi-Fi weak, a red
        // Internet reads Internet down, and with none failing it reads Connected.
        conn.bind(activity.getString(R.string.kds_area_connection), connection.word(now), connLevel);

        StripPresenter.Area worst = strip.worstArea(now);
        // The lamp and the tiles each have their own stripe pitch; the level sets the colours.
        lamp.setBackground(styler.background(worst.level, AndonStyler.PITCH_LAMP_DP));
        lampGlyph.setBackground(styler.glyph(worst.level));
        lampWord.setTextColor(styler.ink(worst.level));
        // Only OK shows the normal lamp word; every other worst level, OFF included, names the
        // worst area.
        lampWord.setText(worst.level == AndonLevel.OK
                ? activity.getString(R.string.kds_lamp_normal)
                : areaName(worst.name));
    }

    private String flowWord(AndonLevel flow, long now) {
        // Wording reads the store through QueueActivity.QueueHolder. A WARN flow, for instance,
        // reports whole minutes since the newest open order came in.
        return AndonWords.flow(activity, QueueActivity.QueueHolder.store(), flow, now);
    }

    private String timelinessWord(long now) {
        return AndonWords.timeliness(activity, QueueActivity.QueueHolder.store(), now);
    }

    private String areaName(StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW:
                return activity.getString(R.string.kds_area_flow);
            case TIMELINESS:
                return activity.getString(R.string.kds_area_timeliness);
            default:
                return activity.getString(R.string.kds_area_connection);
        }
    }

    /** Age of the oldest open order. */
    static long oldestOpenMs(QueueStore store, long now) {
        // Delegates to AndonWords so the strip and the menu share one calculation; the result is 0
        // when nothing is open.
        return AndonWords.oldestOpenMs(store, now);
    }

    /** Minutes since the newest open order came in, or 0 when there is none. */
    static int minutesSinceLastArrival(QueueStore store, long now) {
        // Example: open orders aged 90 seconds and 5 minutes give a smallest age of 90000 ms,
        // which is 1 whole minute; an empty queue gives 0.
        return AndonWords.minutesSinceLastArrival(store, now);
    }

    /**
     * Returns the raw worst connection state, not an AndonLevel, for callers that map it
     * themselves.
     */
    public IndicatorStatusTable.State connectionLevel(long now) {
        return connection.level(now);
    }

    /** One strip tile: glyph, label, value, all coloured by level. */
    private final class Tile {
        private final View root;
        private final View glyph;
        private final TextView label;
        private final TextView state;

        /**
         * Each tile root must contain tileGlyph, tileLabel and tileState. They are looked up once
         * here and reused on every bind, and the class is non-static so bind can reach Chrome's
         * styler.
         */
        Tile(View root) {
            this.root = root;
            this.glyph = root.findViewById(R.id.tileGlyph);
            this.label = root.findViewById(R.id.tileLabel);
            this.state = root.findViewById(R.id.tileState);
        }

        void bind(String labelText, String stateText, AndonLevel level) {
            // Tiles use the tile stripe pitch while the lamp uses its own, and the label and value
            // share one ink colour for the level.
            root.setBackground(styler.background(level, AndonStyler.PITCH_TILE_DP));
            glyph.setBackground(styler.glyph(level));
            int ink = styler.ink(level);
            label.setText(labelText);
            label.setTextColor(ink);
            state.setText(stateText);
            state.setTextColor(ink);
        }
    }

    /**
     * Each answer reads the clock when asked, not the now passed to render.
     */
    private static final class StoreFacts implements StripPresenter.Facts {
        private final QueueStore store;

        StoreFacts(QueueStore store) {
            this.store = store;
        }

        /**
         * Station openness comes from StationHolder, not from the store.
         */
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
