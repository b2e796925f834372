package com.garbevia.bestring.kds.telemetry;

/**
 * Kinds of telemetry event. Stored by name.
 */
public enum EventAction {
    /** A DNS probe succeeded. */
    PROBE_DNS_OK,

    /** A DNS probe failed. */
    PROBE_DNS_FAIL,

    /** A TCP probe succeeded. */
    PROBE_TCP_OK,

    /** A TCP probe failed. */
    PROBE_TCP_FAIL,

    /** The Wi-Fi layer changed state. */
    WIFI_LAYER_STATE,

    /** The local network layer changed state. */
    LOCAL_NETWORK_LAYER_STATE,

    /** The internet layer changed state. */
    INTERNET_LAYER_STATE,

    /** The servers layer changed state. */
    SERVERS_LAYER_STATE,

    /** Wi-Fi connected. */
    WIFI_CONNECTED,

    /** Wi-Fi disconnected. */
    WIFI_DISCONNECTED,

    /** Periodic liveness ping. */
    NETWORK_HEARTBEAT,

    /** Clerk started a ticket. */
    ORDER_STARTED,

    /** Clerk marked a ticket ready. */
    ORDER_READY,

    /** Clerk marked a ticket picked up. */
    ORDER_PICKED_UP,

    /** Clerk undid a pickup. */
    PICKUP_UNDONE,

    /** Clerk voided a ticket. */
    ORDER_VOIDED,

    /** A queued write was abandoned. */
    WRITE_ABANDONED,

    /** Clerk asked for help. */
    HELP_REQUESTED,

    /** The buffer evicted events. */
    TELEMETRY_DROPPED,
}
