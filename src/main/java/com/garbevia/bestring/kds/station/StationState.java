/*
 * Immutable snapshot of a station's status and of whether it may be reopened from this device;
 * from() builds one from a JSON payload, and UNKNOWN_ASSUME_OPEN stands in when nothing is known.
 */
package com.garbevia.bestring.kds.station;

import org.json.JSONException;
import org.json.JSONObject;

public class StationState {

    public enum Status { OPEN, CLOSED_AT_STATION, CLOSED_AT_SERVER }

    public static final StationState UNKNOWN_ASSUME_OPEN =
            new StationState(Status.OPEN, true);

    private final Status status;
    private final boolean reopenableHere;

    public StationState(Status status, boolean reopenableHere) {
        this.status = status;
        this.reopenableHere = reopenableHere;
    }

    public Status getStatus() { return status; }
    public boolean isOpen() { return status == Status.OPEN; }
    public boolean isReopenableHere() { return reopenableHere; }

    public static StationState from(JSONObject payload) throws JSONException {
        // Only the two exact closed strings give a closed status; a missing key or any other text,
        // such as "paused", gives OPEN, and a missing flag gives reopenable.
        String raw = payload.optString("status", "open");
        Status s;
        if ("closed_at_server".equals(raw)) {
            s = Status.CLOSED_AT_SERVER;
        } else if ("closed_at_station".equals(raw)) {
            s = Status.CLOSED_AT_STATION;
        } else {
            s = Status.OPEN;
        }
        boolean reopenable = payload.optBoolean("reopenableHere", true);
        return new StationState(s, reopenable);
    }
}
