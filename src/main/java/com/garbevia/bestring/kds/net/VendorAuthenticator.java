package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Keeps a request authenticated, and recovers from a dead token.
 *
 * <p>Every request carries the stored access token. On a {@code 401} a fresh
 * token is minted from the device id and credential and the request is retried
 * once; a second 401 on a fresh token means the failure is not the token, so the
 * request is given up and the enrolment is left alone. A mint that is refused
 * outright clears the enrolment.
 */
public final class VendorAuthenticator implements Interceptor, Authenticator {

    /**
     * Mints a token from the device's enrolment.
     */
    public interface TokenMinter {
        /**
         * Trades the device id and credential for a fresh access token.
         *
         * @param deviceId   the enrolled device's id
         * @param credential the device credential to present
         * @return the token, or {@code null} when the mint was refused
         */
        String mintToken(String deviceId, String credential) throws IOException;
    }

    /** Retries allowed after an automatic token refresh. */
    private static final int MAX_RETRIES = 1;

    private final CredentialStore credentials;
    private final TokenMinter minter;

    /**
     * @param minter the token endpoint, and nothing else: host, route, and auth
     *               are decided behind {@link TokenMinter#mintToken}
     */
    public VendorAuthenticator(CredentialStore credentials, TokenMinter minter) {
        this.credentials = credentials;
        this.minter = minter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read fresh on every request, so a token saved by authenticate() is picked up by the next
        // call without rebuilding the client.
        String token = credentials.getAccessToken();
        // With no stored token the request goes out bare; a 401 then reaches authenticate(), which
        // mints one.
        Request request = token == null
                ? chain.request()
                : chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token)
                        .build();
        return chain.proceed(request);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // The count includes this response, so 1 means the first 401 and a refresh is allowed; 2
        // means the refreshed retry also got 401.
        if (responseCount(response) > MAX_RETRIES) {
            KdsLog.warn("api", "still 401 with a freshly minted token: "
                    + response.request().url().encodedPath()
                    + " -- giving up on this request, enrolment left intact");
            return null;
        }
        String deviceId = credentials.getDeviceId();
        String credential = credentials.getDeviceCredential();
        if (deviceId == null || credential == null) {
            // A 401 with nothing to mint from; leave it.
            return null;
        }

        // Cleared before minting so that a mint that throws leaves no stale token for intercept()
        // to keep sending.
        credentials.clearAccessToken();
        // An IOException here propagates out of authenticate() and the enrolment is kept; only a
        // null return clears it.
        String token = minter.mintToken(deviceId, credential);
        if (token == null) {
            // The endpoint turned the credential itself down, so the enrolment is gone.
            KdsLog.warn("api", "device credential refused; clearing the enrolment");
            credentials.clearAll();
            return null;
        }

        // Saved before returning so later requests through intercept() carry the new token too.
        credentials.saveAccessToken(token);
        return response.request().newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();
    }

    private static int responseCount(Response response) {
        // Starts at 1 for the response itself; each priorResponse adds one, e.g. original 401 plus
        // one retry gives 2.
        int count = 1;
        for (Response prior = response.priorResponse(); prior != null; prior = prior.priorResponse()) {
            count++;
        }
        return count;
    }
}
