package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.station.StationState;

/**
 * How the station sheet renders a {@link StationState}: which button the header shows and what the
 * status line reads.
 */
public class StationPresenter {

    private StationPresenter() {}

    /** The header's one control for the station open/closed state. */
    public enum Action {
        /** The station is open; offer to close it. */
        CLOSE,
        /** The station is closed and can be reopened here; offer that. */
        OPEN,
        /** The station is closed and cannot be reopened from here. */
        OPEN_BLOCKED
    }

    /** The header button for a station state. */
    public static Action action(StationState state) {
        // An open station always offers CLOSE, whether or not it could be reopened here.
        if (state.isOpen()) return Action.CLOSE;
        // A closed station that cannot be reopened here still gets a control, shown as
        // OPEN_BLOCKED.
        return state.isReopenableHere() ? Action.OPEN : Action.OPEN_BLOCKED;
    }

    /** Which status line to show for a station state. */
    public static StatusLine statusLine(StationState state) {
        // Every status other than the two closed kinds reads as open.
        switch (state.getStatus()) {
            case CLOSED_AT_STATION:
                return StatusLine.CLOSED_HERE;
            case CLOSED_AT_SERVER:
                return StatusLine.CLOSED_BY_OPS;
            default:
                return StatusLine.OPEN;
        }
    }

    /** Whether closing should warn that orders are still open: the station is open and has open orders. */
    public static boolean warnsAboutOpenOrders(StationState state, int openOrders) {
        // A closed station never warns, even when it still has open orders.
        return state.isOpen() && openOrders > 0;
    }

    /** Which line the sheet shows. */
    public enum StatusLine {
        /** The station is open. */
        OPEN,
        /** The station was closed at this station. */
        CLOSED_HERE,
        /** The station was closed at the server. */
        CLOSED_BY_OPS
    }
}
