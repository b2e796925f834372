package com.garbevia.bestring.kds.ui;

/**
 * Rules for the pickup code a clerk types in.
 *
 * The alphabet is the digits and upper-case letters without 0, 1, I, L
 * and O.
 */
public final class PickupCode {

    /** 23456789ABCDEFGHJKMNPQRSTUVWXYZ */
    public static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    public static final int LENGTH = 4;

    private PickupCode() {
    }

    public static boolean accepts(char c) {
        return ALPHABET.indexOf(Character.toUpperCase(c)) >= 0;
    }

    /** Upper-cases, drops anything outside {@link #ALPHABET}, caps at {@link #LENGTH}. */
    public static String normalise(String typed) {
        // Null gives the empty string, which isComplete rejects.
        if (typed == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(LENGTH);
        // Stops once LENGTH characters are kept. Example: "ab-1c9x" gives "ABC9", dropping '-' and
        // '1' and never reaching 'x'.
        for (int i = 0; i < typed.length() && out.length() < LENGTH; i++) {
            char c = Character.toUpperCase(typed.charAt(i));
            if (accepts(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Checks only the length. Callers are expected to pass the output of normalise.
     */
    public static boolean isComplete(String code) {
        return code != null && code.length() == LENGTH;
    }
}
