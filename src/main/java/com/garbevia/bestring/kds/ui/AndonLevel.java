package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The Andon level of one summary area: severity in one token, ranked so the
 * worst area can be picked.
 */
public enum AndonLevel {
    /**
     * OFF ranks -1, below OK, so any governing area outranks an area that is not governing when
     * the worst is picked.
     */
    OK(0),
    WARN(1),
    /** We do not know what is happening.  Ranks below STOP. */
    UNKNOWN(2),
    STOP(3),
    /** The area is not governing right now (closed station, empty queue). */
    OFF(-1);

    private final int rank;

    AndonLevel(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }

    /** Compares by rank, so {@link #OFF} always loses. */
    public boolean worseThan(AndonLevel other) {
        return rank > other.rank;
    }

    /**
     * Connectivity as an Andon level.
     *
     * <p>UNKNOWN maps to UNKNOWN and never to STOP here.
     */
    public static AndonLevel of(IndicatorStatusTable.State state) {
        switch (state) {
            case YELLOW: return WARN;
            case RED:    return STOP;
            case UNKNOWN: return UNKNOWN;
            // GREEN and any other state fall through to OK.
            default:     return OK;
        }
    }
}
