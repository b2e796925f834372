package com.garbevia.bestring.kds.signin;

/**
 * Holds the session of whoever is signed in on this device.
 */
public final class SessionHolder {

    /**
     * volatile because the session is set from the UI thread and may be read from others.
     */
    private static volatile Session session;

    private SessionHolder() {
    }

    public static void set(Session value) {
        session = value;
    }

    public static Session get() {
        return session;
    }

    /**
     * True from set until clear, or until set is given null.
     */
    public static boolean isSignedIn() {
        return session != null;
    }

    /** Forgets the current session. */
    public static void clear() {
        session = null;
    }
}
