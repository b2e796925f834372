package com.garbevia.bestring.kds.station;

public final class StationHolder {

    /**
     * Until a state is set, the station reads as open and reopenable here.
     */
    private static volatile StationState state = StationState.UNKNOWN_ASSUME_OPEN;
    private static volatile boolean everRead = false;

    private StationHolder() {}

    public static StationState get() { return state; }

    /** True once a state has been set since launch or the last clear. */
    public static boolean hasBeenRead() { return everRead; }

    public static void set(StationState newState) {
        // A null is ignored, so it neither overwrites the state nor marks it read.
        if (newState == null) return;
        state = newState;
        everRead = true;
    }

    /**
     * Resets to the launch default, so hasBeenRead() is false again.
     */
    public static void clear() {
        state = StationState.UNKNOWN_ASSUME_OPEN;
        everRead = false;
    }
}
