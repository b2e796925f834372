package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.List;

/**
 * The boundary sign-in calls: a company answers with its open events, a clerk with the locations
 * assigned at the chosen event.
 */
public interface SignInGateway {

    /** One choosable row on the drill-in screens: an event or a location. */
    final class Choice {

        /**
         * The id is the server's numeric id as a string; eyebrow and sub may be empty but are
         * never null from the HTTP gateway.
         */
        public final String id;
        public final String eyebrow;
        public final String name;
        public final String sub;

        public Choice(String id, String eyebrow, String name, String sub) {
            this.id = id;
            this.eyebrow = eyebrow;
            this.name = name;
            this.sub = sub;
        }
    }

    /**
     * The company's answer from step one; its events feed the event screen.
     */
    final class Company {

        /** The company ID from the vendor's {@code companyId} field. */
        public final long companyId;

        /** The vendor's registered company name. */
        public final String displayName;

        /** The company's open events. */
        public final List<Choice> events;

        /**
         * The list is stored as passed, not copied.
         */
        public Company(long companyId, String displayName, List<Choice> events) {
            this.companyId = companyId;
            this.displayName = displayName;
            this.events = events;
        }
    }

    /**
     * A clerk's answer from the clerk step; its locations feed the location screen.
     */
    final class Clerk {

        /** The clerk ID, taken from {@code userId}. */
        public final String id;

        /** Display name. */
        public final String name;

        public final boolean admin;

        /** The locations assigned to this clerk at the chosen event. */
        public final List<Choice> locations;

        public Clerk(String id, String name, boolean admin, List<Choice> locations) {
            this.id = id;
            this.name = name;
            this.admin = admin;
            this.locations = locations;
        }
    }

    /**
     * The clerk is authentic but has no location at this event.
     */
    final class NoLocationsException extends IOException {
        /**
         * Extends IOException so callers catching IOException also get it; to handle it apart,
         * catch it first.
         */
        public NoLocationsException(String message) {
            super(message);
        }
    }

    /**
     * The server rejected the request itself; carries the server's message.
     */
    final class RequestRejectedException extends IOException {
        /**
         * The message may be empty when the server sent none.
         */
        public RequestRejectedException(String message) {
            super(message);
        }
    }

    /** The server could not verify the credentials; carries the server's message. */
    final class CannotVerifyException extends IOException {
        /**
         * The message may be empty when the server sent none.
         */
        public CannotVerifyException(String message) {
            super(message);
        }
    }

    /**
     * Step one. Null means the credentials were refused.
     *
     * @throws IOException the server could not be reached or did not answer as expected
     */
    Company authenticateCompany(String tablet, String password) throws IOException;

    /**
     * Signs a clerk in under the current company at the given event.
     *
     * @return null when the credentials were refused; other failures throw an {@link IOException}.
     */
    Clerk authenticateClerk(String clerkId, String password, String eventId) throws IOException;

    /**
     * Sets the company that clerk sign-in runs under.
     */
    void useCompany(long companyId);
}
