package com.garbevia.bestring.kds.signin;

import android.content.Context;

import com.garbevia.bestring.kds.R;

/**
 * Picks the sign-in gateway for the build at hand.
 */
public final class Gateways {

    private Gateways() {
    }

    /**
     * A configured {@code online_ordering_api_url} in strings.xml turns real sign-in on for every
     * build, the demo flavor included.
     *
     * <p>Without a URL the demo flavor's gateway is handed back if it is on the classpath; otherwise
     * a gateway that refuses every sign-in is returned.
     */
    public static SignInGateway forThisBuild(Context context) {
        String baseUrl = context.getString(R.string.online_ordering_api_url);

        // Blank or whitespace-only counts as unset; the trimmed URL is what the HTTP gateway gets.
        if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            return new HttpSignInGateway(baseUrl.trim());
        }

        try {
            // Looked up by name so this class compiles in flavors that lack the demo gateway.
            Class<?> demo = Class.forName("com.garbevia.bestring.kds.demo.DemoSignInGateway");
            return (SignInGateway) demo.getDeclaredConstructor().newInstance();
        } catch (Exception notTheDemoFlavor) {
            return new RefusingGateway();
        }
    }

    /**
     * The fail-closed gateway: with no URL and no demo gateway, every sign-in is refused.
     */
    static final class RefusingGateway implements SignInGateway {

        /**
         * Nothing to remember; no clerk sign-in can succeed.
         */
        @Override
        public void useCompany(long companyId) {
        }

        /**
         * Null means refused, so the company step always shows the refusal message.
         */
        @Override
        public SignInGateway.Company authenticateCompany(String tablet, String secret) {
            return null;
        }

        @Override
        public SignInGateway.Clerk authenticateClerk(String clerkId, String pin, String eventId) {
            return null;
        }
    }
}
