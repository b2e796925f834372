/*
 * Holds the outcome of one finished sign-in: company, event, clerk with its admin flag, and
 * location, each with its id and display name. All of it is set once by the constructor and read
 * through getters. SignInActivity.signedIn stores it in SessionHolder, passes its ids to crash
 * reporting and enrolment, and saves its company, event and location as the station binding.
 */
package com.garbevia.bestring.kds.signin;

/**
 * A signed-in clerk at a location under one event, fixed at sign-in. Plain data only.
 */
public final class Session {

    private final long companyId;
    private final String companyName;
    private final String eventId;
    private final String eventName;
    private final String clerkId;
    private final String clerkName;
    private final boolean admin;
    /**
     * Kept as text, but signedIn parses this and the clerk id as longs, so both must hold decimal
     * digits.
     */
    private final String locationId;
    private final String locationName;

    public Session(long companyId, String companyName, String eventId, String eventName,
                   String clerkId, String clerkName, boolean admin, String locationId, String locationName) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.eventId = eventId;
        this.eventName = eventName;
        this.clerkId = clerkId;
        this.clerkName = clerkName;
        this.admin = admin;
        this.locationId = locationId;
        this.locationName = locationName;
    }

    public long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getClerkName() {
        return clerkName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }
}
