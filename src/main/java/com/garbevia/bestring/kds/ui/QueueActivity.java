package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.PickupHandler;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.ArrayList;
import java.util.List;

/** The kitchen's queue screen.
 *
 * <p>This activity is mostly a renderer. The words and colours it puts on
 * screen come from the presenters: {@link AndonWords} for the three states,
 * {@link QueuePresenter} for what the list shows, {@link BandPresenter} for the
 * reconnecting line, and {@link StripPresenter} for the strip.
 */
public class QueueActivity extends AppCompatActivity implements QueueAdapter.OnTicketTapped {

    /** Number of ticket columns in the grid. */
    private static final int COLUMNS = 3;

    /** How often the screen re-reads the store for itself, so a change that no
     * broadcast announced still shows up. ({@link #tick} calls
     * {@link #refreshData} on it.) */
    private static final long DATA_SELF_HEAL_MS = 30_000L;

    /** How long a re-read may be held back while a finger is on the list.
     * ({@link #touchingList} starts the deferral.) */
    private static final long TOUCH_DEFER_CAP_MS = 1_500L;

    private TextView barEyebrow;
    private TextView barLocation;
    private View barAdminBadge;
    private View band;
    private TextView bandTitle;
    private TextView bandSub;

    private View lamp;
    private View lampGlyph;
    private TextView lampWord;
    private Tile tileFlow;
    private Tile tileTimeliness;
    private Tile tileConnection;

    private TextView newCountN;
    private TextView startedCountN;
    private TextView readyCountN;
    private LinearLayout undoTray;

    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyHelp;

    private RecyclerView list;
    private QueueAdapter adapter;
    private QueueStore store;

    /** When {@link #refreshData} last re-read the store. */
    private long lastDataRefreshMs;

    /** True while a finger is in the list. */
    private boolean touchingList;
    private long touchStartedMs;

    /** A re-read was skipped because a finger was in the list, so one is owed
     * for when it lifts. */
    private boolean refreshDeferred;

    /** The level and word the lamp was last drawn with, so it is repainted only
     * when one of them changes. {@code null} at first, so the very first pass
     * draws it. */
    private AndonLevel drawnLampLevel;
    private String drawnLampWord;
    private Chrome chrome;

    private AndonStyler styler;
    private QueuePresenter presenter;
    private BandPresenter bands;
    private ConnectionPresenter connection;
    private StripPresenter strip;

    /** What the three counts last showed, so they are repainted only when a
     * number changes. */
    private int drawnNewCount = -1;
    private int drawnStartedCount = -1;
    private int drawnReadyCount = -1;

    private static final long POLL_REQUEST_GAP_MS = 5_000L;
    private long lastPollRequestMs;

    /** The next moment the screen needs to be looked at. Each pass asks
     * {@link RedrawSchedule} when the store next needs redrawing and sleeps that
     * long, but never past the next self-heal. */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            // The elapsed clocks on the tickets first, then everything around them.
            adapter.tickClocks(list, now);
            renderChrome(now);
            if (DATA_SELF_HEAL_MS <= now - lastDataRefreshMs) {
                refreshData();
            }
            pollIfDue(now);
            // No heal due before this moment? Sleep to it, but no further.
            long untilSelfHeal = Math.max(RedrawSchedule.MIN_SLEEP_MS,
                    DATA_SELF_HEAL_MS - (now - lastDataRefreshMs));
            // Sleeps the shorter of the redraw schedule's answer and the time left to the next
            // self-heal. With the last re-read 28 s ago, untilSelfHeal is 30 000 − 28 000 = 2 000
            // ms. Once a heal is overdue the difference goes negative, and the 100 ms floor keeps
            // the loop from spinning.
            long sleepMs = Math.min(RedrawSchedule.sleepMs(store, NetworkMonitor.table(), now), untilSelfHeal);
            // While the undo tray offers anything, its seconds count down and run out.
            ticker.postDelayed(this, undoTray.getChildCount() > 0 ? Math.min(sleepMs, 1_000L) : sleepMs);
        }
    };

    /** Tracks a finger in the list, and catches up a deferred re-read when it lifts. */
    private final RecyclerView.OnItemTouchListener touchWatch = new RecyclerView.SimpleOnItemTouchListener() {
        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchingList = true;
                    touchStartedMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchingList = false;
                    // Only an owed re-read is replayed. It is posted rather than run here so the
                    // list is not rebuilt from inside its own touch dispatch.
                    if (refreshDeferred) {
                        ticker.post(new Runnable() {
                            @Override public void run() {
                                refreshData();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            // Returning false never takes the gesture from the list, so scrolling and taps still
            // reach the rows and this listener only watches.
            return false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_queue);
        // Keeps the display on for as long as this screen is in the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        styler = new AndonStyler(this);
        store = QueueHolder.store();
        // After a restart the last saved queue shows until the first fetch lands; its age tells
        // how stale it is.
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) {
            try (QueueSnapshotStore snapshot = new QueueSnapshotStore(this)) {
                long savedAtMs = snapshot.loadFetchedAtMs();
                if (savedAtMs > 0) {
                    store.onFetched(snapshot.load(), savedAtMs);
                }
            }
        }
        presenter = new QueuePresenter(store);
        bands = new BandPresenter(NetworkMonitor.table());
        connection = new ConnectionPresenter(NetworkMonitor.table());
        strip = new StripPresenter(NetworkMonitor.table(), new StoreFacts());

        adapter = new QueueAdapter(presenter, this);
        list = findViewById(R.id.queueList);
        list.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        list.setAdapter(adapter);
        // No item animator, so a refresh does not cross-fade the rows.
        list.setItemAnimator(null);
        // And watch the hand: a refresh that lands while a finger is down is
        // caught up the moment it lifts.
        list.addOnItemTouchListener(touchWatch);

        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyHelp = findViewById(R.id.emptyHelp);

        band = findViewById(R.id.band);
        bandTitle = findViewById(R.id.bandTitle);
        bandSub = findViewById(R.id.bandSub);

        lamp = findViewById(R.id.lamp);
        lampGlyph = findViewById(R.id.lampGlyph);
        lampWord = findViewById(R.id.lampWord);

        barEyebrow = findViewById(R.id.barEyebrow);
        barLocation = findViewById(R.id.barLocation);
        barAdminBadge = findViewById(R.id.barAdminBadge);

        newCountN = findViewById(R.id.newCountN);
        startedCountN = findViewById(R.id.startedCountN);
        readyCountN = findViewById(R.id.readyCountN);
        undoTray = findViewById(R.id.undoTray);

        tileFlow = new Tile(findViewById(R.id.tileFlow));
        tileTimeliness = new Tile(findViewById(R.id.tileTimeliness));
        tileConnection = new Tile(findViewById(R.id.tileConnection));

        chrome = new Chrome(this, store);
        bindIdentity();
    }

    /** The bar: who is signed in and where, or placeholders when nobody is. */
    private void bindIdentity() {
        Session session = SessionHolder.get();
        if (session == null) {
            barEyebrow.setText(R.string.kds_bar_eyebrow_placeholder);
            barLocation.setText(R.string.kds_bar_location_placeholder);
            barAdminBadge.setVisibility(View.GONE);
            return;
        }
        barEyebrow.setText(Chrome.eyebrowText(this, session));
        barLocation.setText(session.getLocationName());
        barAdminBadge.setVisibility(session.isAdmin() ? View.VISIBLE : View.GONE);
    }

    private void pollIfDue(long nowMs) {
        // Only ask if the store has actually stopped being fed.
        if (store.getAgeMs(nowMs) < QueuePoller.POLL_INTERVAL_MS) {
            return;
        }
        if (nowMs - lastPollRequestMs < POLL_REQUEST_GAP_MS) {
            return;
        }
        // Stamped before starting the service, so the gap holds even when the service does not
        // refresh the store.
        lastPollRequestMs = nowMs;
        // The fetch runs in the service, not on this thread.
        startService(new Intent(this, QueuePollService.class));
    }

    /** One row per hand-over that can still be taken back; the tray hides when there is none.
     * A row waiting for its answer, or showing a refusal, is left as it is. */
    private void renderUndoTray(long nowMs) {
        List<View> rows = new ArrayList<>();
        for (UndoTray.Entry entry : UndoTray.entries(nowMs)) {
            View row = undoTray.findViewWithTag(entry);
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.item_undo_row, undoTray, false);
                row.setTag(entry);
            }
            if (row.findViewById(R.id.undoAction).isEnabled()) {
                bindUndoRow(row, entry, nowMs);
            }
            rows.add(row);
        }
        undoTray.removeAllViews();
        for (View row : rows) {
            undoTray.addView(row);
        }
        undoTray.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** What one row of the tray shows: the ticket, the seconds left, and the button. */
    private void bindUndoRow(View row, final UndoTray.Entry entry, long nowMs) {
        TextView text = row.findViewById(R.id.undoText);
        TextView timer = row.findViewById(R.id.undoTimer);
        Button action = row.findViewById(R.id.undoAction);

        text.setText(getString(R.string.kds_undo_text, entry.code, entry.guestName));
        text.setTextColor(color(R.color.kds_ink));
        timer.setVisibility(View.VISIBLE);
        timer.setText(getString(R.string.kds_undo_seconds, UndoTray.secondsLeft(entry, nowMs)));
        action.setVisibility(View.VISIBLE);
        action.setEnabled(true);
        action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                undo(entry, action);
            }
        });
    }

    /** Takes one ticket back on the write thread, and shows the answer on the UI thread. */
    private void undo(UndoTray.Entry entry, Button action) {
        // So a second tap cannot follow the first before it has been answered.
        action.setEnabled(false);
        KdsLog.info("undo", "taking back " + entry.code);
        long clerkId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override public void run() {
                final PickupHandler.UndoResult result = Writes.pickups(QueueActivity.this).undo(entry.order, clerkId);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        undone(entry, result);
                    }
                });
            }
        });
    }

    private void undone(UndoTray.Entry entry, PickupHandler.UndoResult result) {
        if (result == PickupHandler.UndoResult.UNDONE) {
            KdsLog.info("undo", entry.code + " is back on the queue");
            // The entry leaves the tray only on UNDONE. Refused entries stay, showing their
            // reason.
            UndoTray.remove(entry.order.getOrderId());
            // One repaint brings the ticket back and the rest of the screen with it.
            render();
            return;
        }
        KdsLog.warn("undo", entry.code + " was not taken back: " + result);
        // Say why in the entry's row, and take away its timer and button.
        for (int i = 0; i < undoTray.getChildCount(); i++) {
            View row = undoTray.getChildAt(i);
            TextView text = row.findViewById(R.id.undoText);
            // The row is found by comparing its text with the text bindUndoRow wrote. If two
            // entries have the same code and guest name, both rows are marked.
            if (getString(R.string.kds_undo_text, entry.code, entry.guestName).contentEquals(text.getText())) {
                text.setText(undoRefusal(result));
                text.setTextColor(color(R.color.kds_alert_text));
                row.findViewById(R.id.undoTimer).setVisibility(View.GONE);
                row.findViewById(R.id.undoAction).setVisibility(View.GONE);
            }
        }
    }

    /** Why an undo was refused, in words for the person it refuses. */
    private int undoRefusal(PickupHandler.UndoResult result) {
        switch (result) {
            case TOO_LATE: return R.string.kds_undo_too_late;
            case NOTHING_TO_UNDO: return R.string.kds_undo_nothing;
            default: return R.string.kds_undo_unreachable;
        }
    }

    private int color(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    private int dimen(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /** Scroll to the first ticket, but only once there is nothing to scroll.
     * When the list is longer than the panel it is left alone. */
    private void settleScroll() {
        // When the content is taller than the list, a scroll position the user chose is kept. Only
        // a list that fits gets sent back to the top, so it does not stay scrolled off its first
        // row.
        if (list.computeVerticalScrollRange() > list.getHeight()) {
            return;
        }
        // Already at the top, so the scroll call is skipped.
        if (list.computeVerticalScrollOffset() == 0) {
            return;
        }
        list.scrollToPosition(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener calls back from whatever thread made the write. Rendering is always moved
        // onto the UI thread.
        Writes.setListener(new Writes.Listener() {
            @Override public void onLocalChange() {
                runOnUiThread(new Runnable() {
                    @Override public void run() { render(); }
                });
            }
        });
        registerReceiver(queueChanged, new IntentFilter(QueuePollService.BROADCAST_QUEUE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(networkChanged, new IntentFilter(NetworkMonitor.BROADCAST_NETWORK_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // Each resume asks for one fetch straight away, apart from the gated requests in
        // pollIfDue.
        startService(new Intent(this, QueuePollService.class));
        NetworkMonitor.runCycleAsync(this);
        // The tick loop starts here and is stopped in onPause, so it never runs while the screen
        // is not in front. A second resume without a pause would post a second copy of the loop.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback first ensures no tick lands after the receivers and the write
        // listener are gone.
        ticker.removeCallbacks(tick);
        try {
            Writes.setListener(null);
            unregisterReceiver(queueChanged);
            unregisterReceiver(networkChanged);
        } catch (IllegalArgumentException ignored) { }
    }

    private final BroadcastReceiver networkChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    private final BroadcastReceiver queueChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    /** Draw the whole screen, right now, for a change that arrived from
     * outside: the queue landing, the network changing, a local write. */
    private void render() {
        long nowMs = System.currentTimeMillis();
        renderChrome(nowMs);
        refreshData();
    }

    /** Redraw everything around the list: the strip, the band, the undo tray
     * and the empty state. The list itself is {@link #refreshData}'s. */
    private void renderChrome(long nowMs) {
        renderStrip(nowMs);
        renderBand(nowMs);
        renderUndoTray(nowMs);
        renderEmpty(nowMs);
    }

    /** Re‑read the store into the list, unless a finger went down on it less
     * than {@link #TOUCH_DEFER_CAP_MS} ago; then the re-read is owed for later. */
    private void refreshData() {
        long nowMs = System.currentTimeMillis();
        // The deferral holds only for TOUCH_DEFER_CAP_MS after the finger went down. A press held
        // 2 s lets the re-read through at the next tick even though touchingList is still true, so
        // a stuck touch cannot freeze the list.
        if (touchingList && nowMs - touchStartedMs < TOUCH_DEFER_CAP_MS) {
            refreshDeferred = true;
            return;
        }
        refreshDeferred = false;
        // Only a re-read that really runs moves the self-heal clock. A deferred one leaves it
        // behind, so the next tick tries again.
        lastDataRefreshMs = nowMs;
        // The list is handed the connection level along with the time, so rows can be drawn with
        // the link state in mind.
        adapter.refresh(nowMs, strip.connectionLevel(nowMs));
        settleScroll();
        // The list may have just emptied or filled.
        renderEmpty(nowMs);
    }

    private void renderStrip(long nowMs) {
        AndonLevel flow = strip.flowLevel(nowMs);
        AndonLevel timeliness = strip.timelinessLevel(nowMs);
        AndonLevel connectionLevel = strip.connectionLevel(nowMs);

        tileFlow.bind(getString(R.string.kds_area_flow), flowWord(flow, nowMs), flow);
        tileTimeliness.bind(getString(R.string.kds_area_timeliness), timelinessWord(nowMs), timeliness);
        tileConnection.bind(getString(R.string.kds_area_connection), connection.word(nowMs), connectionLevel);

        StripPresenter.Area lampArea = strip.worstArea(nowMs);
        String lampWordText;
        if (lampArea.level == AndonLevel.OK) {
            lampWordText = getString(R.string.kds_lamp_normal);
        } else {
            lampWordText = areaName(lampArea.name);
        }
        // Repaint the lamp only when its level or word changes.
        if (lampArea.level != drawnLampLevel || !lampWordText.equals(drawnLampWord)) {
            drawnLampLevel = lampArea.level;
            drawnLampWord = lampWordText;
            lamp.setBackground(styler.background(lampArea.level, AndonStyler.PITCH_LAMP_DP));
            lampGlyph.setBackground(styler.glyph(lampArea.level));
            lampWord.setTextColor(styler.ink(lampArea.level));
            lampWord.setText(lampWordText);
        }

        int openNew = countAt(QueueOrder.PLACED);
        int started = countAt(QueueOrder.PREPARING);
        int ready = countAt(QueueOrder.READY_FOR_PICKUP);
        // The counts start at −1, which no count can be, so the first pass always writes all
        // three.
        if (openNew != drawnNewCount || started != drawnStartedCount || ready != drawnReadyCount) {
            drawnNewCount = openNew;
            drawnStartedCount = started;
            drawnReadyCount = ready;
            newCountN.setText(String.valueOf(openNew));
            startedCountN.setText(String.valueOf(started));
            readyCountN.setText(String.valueOf(ready));
        }
    }

    private String flowWord(AndonLevel level, long nowMs) {
        return AndonWords.flow(this, store, level, nowMs);
    }

    private String timelinessWord(long nowMs) {
        return AndonWords.timeliness(this, store, nowMs);
    }

    private static int actionFor(BandPresenter.Guidance guidance) {
        switch (guidance) {
            case WIFI_WARN: return R.string.kds_act_wifi_warn;
            case WIFI_STOP: return R.string.kds_act_wifi_stop;
            case LOCAL_WARN: return R.string.kds_act_local_warn;
            case LOCAL_STOP: return R.string.kds_act_local_stop;
            case INTERNET_WARN: return R.string.kds_act_internet_warn;
            case INTERNET_STOP: return R.string.kds_act_internet_stop;
            case CLOUD_WARN: return R.string.kds_act_cloud_warn;
            case CLOUD_STOP: return R.string.kds_act_cloud_stop;
            default: return R.string.kds_act_unknown;
        }
    }

    private String areaName(StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW: return getString(R.string.kds_area_flow);
            case TIMELINESS: return getString(R.string.kds_area_timeliness);
            default: return getString(R.string.kds_area_connection);
        }
    }

    private void renderBand(long nowMs) {
        BandPresenter.Result result = bands.band(nowMs);
        if (result.band == BandPresenter.Band.NONE) {
            band.setVisibility(View.GONE);
            return;
        }
        // The words name the link that failed.
        String which = linkName(result.link);
        String fact = getString(actionFor(result.guidance));
        AndonLevel level;
        switch (result.band) {
            case CONNECTION_DOWN:
                level = AndonLevel.STOP;
                bandTitle.setText(getString(R.string.kds_band_stop_title, which));
                bandSub.setText(getString(R.string.kds_band_stop_sub, fact, pendingWrites()));
                // Only the stop band counts pending writes, since those are the writes held back
                // while the link is down.
                break;
            case CONNECTION_UNKNOWN:
                level = AndonLevel.UNKNOWN;
                bandTitle.setText(getString(R.string.kds_band_unknown_title, which));
                bandSub.setText(getString(R.string.kds_band_unknown_sub, pendingWrites()));
                break;
            default:
                level = AndonLevel.WARN;
                bandTitle.setText(getString(R.string.kds_band_warn_title, which));
                bandSub.setText(getString(R.string.kds_band_warn_sub, fact));
                break;
        }
        band.setBackground(styler.background(level, AndonStyler.PITCH_PANEL_DP));
        int ink = styler.ink(level);
        bandTitle.setTextColor(ink);
        bandSub.setTextColor(ink);
        band.setVisibility(View.VISIBLE);
    }

    /** Shows why the queue is empty, or hides the empty state when it is not.
     * The reason comes from {@link QueuePresenter#emptyReason}, so an empty list
     * that cannot be trusted is not shown as a quiet kitchen. */
    private void renderEmpty(long nowMs) {
        // An empty list is judged together with the link state, so an empty store behind a broken
        // link gets its own wording instead of a quiet-kitchen message.
        IndicatorStatusTable.State link = connection.level(nowMs);
        QueuePresenter.EmptyReason reason = presenter.emptyReason(nowMs, link);
        if (reason == QueuePresenter.EmptyReason.NOT_EMPTY) {
            emptyState.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            return;
        }
        list.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);

        BandPresenter.Result result = bands.band(nowMs);
        String linkName = linkName(result.link);

        AndonLevel level;
        // Any reason not listed here, including the plain quiet case, falls to the default: OFF
        // level with the quiet wording.
        switch (reason) {
            case UNREACHABLE:
                level = AndonLevel.STOP;
                emptyTitle.setText(getString(R.string.kds_empty_unreachable_title, linkName));
                emptyHelp.setText(getString(R.string.kds_empty_unreachable_help, getString(actionFor(result.guidance))));
                break;
            case UNKNOWN:
                level = AndonLevel.UNKNOWN;
                emptyTitle.setText(getString(R.string.kds_empty_unknown_title, linkName));
                emptyHelp.setText(R.string.kds_empty_unknown_help);
                break;
            case DEGRADED:
                level = AndonLevel.WARN;
                emptyTitle.setText(R.string.kds_empty_degraded_title);
                emptyHelp.setText(getString(R.string.kds_empty_degraded_help, linkName));
                break;
            case NEVER_FETCHED:
                level = AndonLevel.OFF;
                emptyTitle.setText(R.string.kds_empty_never_fetched_title);
                emptyHelp.setText(R.string.kds_empty_never_fetched_help);
                break;
            case STALE:
                level = AndonLevel.WARN;
                emptyTitle.setText(R.string.kds_empty_stale_title);
                emptyHelp.setText(R.string.kds_empty_stale_help);
                break;
            default:
                level = AndonLevel.OFF;
                emptyTitle.setText(R.string.kds_empty_quiet_title);
                emptyHelp.setText(R.string.kds_empty_quiet_help);
                break;
        }
        emptyState.setBackground(styler.background(level, AndonStyler.PITCH_PANEL_DP));
        int ink = styler.ink(level);
        emptyTitle.setTextColor(ink);
        emptyHelp.setTextColor(ink);
    }

    /** Short name of a failing link, for describing what went wrong. */
    private String linkName(IndicatorStatusTable.Indicator link) {
        // A null link gives an empty name, so the wording still formats with no link named.
        if (link == null) {
            return "";
        }
        switch (link) {
            case WIFI: return getString(R.string.kds_link_wifi);
            case LOCAL_NETWORK: return getString(R.string.kds_link_local);
            case INTERNET: return getString(R.string.kds_link_internet);
            default: return getString(R.string.kds_link_cloud);
        }
    }

    /** How many open orders are in a given fulfillment status. */
    private int countAt(int status) {
        int count = 0;
        for (QueueOrder order : store.getOrders()) {
            if (order.getFulfillmentStatus() == status) {
                count++;
            }
        }
        return count;
    }

    private int pendingWrites() {
        return Writes.pendingCount(this);
    }

    /** Elapsed time of the oldest open order, in milliseconds; 0 when there are none. */
    private long oldestOpenMs(long nowMs) {
        // Starting at 0 makes an empty store report 0, and it also clamps any negative elapsed
        // time to 0.
        long oldest = 0L;
        for (QueueOrder order : store.getOrders()) {
            oldest = Math.max(oldest, order.elapsedMs(nowMs));
        }
        return oldest;
    }

    /** Whole minutes since the youngest open order arrived; 0 when there are none. */
    private int minutesSinceLastArrival(long nowMs) {
        long youngestMs = Long.MAX_VALUE;
        for (QueueOrder order : store.getOrders()) {
            youngestMs = Math.min(youngestMs, order.elapsedMs(nowMs));
        }
        // Long.MAX_VALUE means the loop saw no orders, which reports 0. Otherwise whole minutes
        // are truncated, so 119 999 ms gives 1.
        return youngestMs == Long.MAX_VALUE ? 0 : (int) (youngestMs / 60000L);
    }

    @Override
    public void onTicketTapped(QueueOrder order) {
        startActivity(new Intent(this, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /** Moves one ticket to {@code toStatus} on the write thread; the screen
     * follows through the write listener. */
    @Override
    public void onTicketAdvanced(final QueueOrder order, final int toStatus) {
        final long nowMs = System.currentTimeMillis();
        // clerkId and the time are captured on the UI thread at the tap, so the write records when
        // the ticket was tapped, not when the write thread got to it.
        final long clerkId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override public void run() {
                // Only a true result is logged. The screen updates through the Writes listener,
                // not from here.
                if (Writes.taps(QueueActivity.this).advanceTo(order, toStatus, clerkId, nowMs)) {
                    KdsLog.info("queue", "advanced " + order.getPickupCode() + " to " + toStatus);
                }
            }
        });
    }

    @Override
    public void onTicketHandOver(QueueOrder order) {
        // A ready ticket goes straight to the pickup screen.
        startActivity(new Intent(this, PickupActivity.class)
                .putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /** Bring the queue to the front from another screen, and close that screen. */
    static void returnTo(Activity from) {
        from.startActivity(new Intent(from, QueueActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        from.finish();
    }

    /** The store‑backed facts the strip needs (Facts). */
    private final class StoreFacts implements StripPresenter.Facts {

        @Override
        public boolean isStationOpen() {
            // StationHolder.get() is dereferenced directly, so a station must be set before the
            // strip asks.
            return StationHolder.get().isOpen();
        }

        @Override
        public int openOrderCount() {
            return store.getOrders().size();
        }

        @Override
        public int minutesSinceLastArrival() {
            return QueueActivity.this.minutesSinceLastArrival(System.currentTimeMillis());
        }

        @Override
        public long oldestOpenMs() {
            return QueueActivity.this.oldestOpenMs(System.currentTimeMillis());
        }

        @Override
        public TimelinessPresenter.Level worstTimeliness() {
            return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
        }
    }

    /** One indicator on the strip: a lamp shape and colour, the area name, and
     * its state word. */
    private final class Tile {
        private final View root;
        private final View glyph;
        private final TextView label;
        private final TextView state;

        /** What was last drawn on it, so an unchanged tile is not repainted.
         * {@code null} while it has shown nothing. */
        private AndonLevel drawnLevel;
        private String drawnLabel;
        private String drawnState;

        Tile(View root) {
            this.root = root;
            this.glyph = root.findViewById(R.id.tileGlyph);
            this.label = root.findViewById(R.id.tileLabel);
            this.state = root.findViewById(R.id.tileState);
        }

        void bind(String labelText, String stateText, AndonLevel level) {
            // Repaints only when the level, label or state has changed. Strings are compared with
            // equals, so a freshly built string with the same text does not trigger a repaint.
            if (level == drawnLevel
                    && labelText.equals(drawnLabel)
                    && stateText.equals(drawnState)) {
                return;
            }
            drawnLabel = labelText;
            drawnState = stateText;
            drawnLevel = level;

            root.setBackground(styler.background(level, AndonStyler.PITCH_TILE_DP));
            glyph.setBackground(styler.glyph(level));
            int ink = styler.ink(level);
            label.setText(labelText);
            label.setTextColor(ink);
            state.setText(stateText);
            state.setTextColor(ink);
        }
    }

    /** The singleton store, surviving an Activity re‑create. */
    public static final class QueueHolder {
        private static QueueStore instance;

        /**
         * Synchronized so two first callers cannot make two stores. The store lives in a static
         * field, so it outlasts the activity.
         */
        public static synchronized QueueStore store() {
            if (instance == null) {
                instance = new QueueStore();
            }
            return instance;
        }
    }
}
