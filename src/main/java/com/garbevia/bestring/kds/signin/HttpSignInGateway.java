/*
 * Calls the vendor server's two sign-in endpoints over OkHttp and turns each answer into the
 * gateway's Company or Clerk objects. Both authenticate methods build a JSON body and send it
 * through post, which turns the status code into a JSON object, a null refusal or an exception.
 * They then read the answer's fields, with choices turning each array into Choice rows. The
 * company step leaves its companyId in the shared field and the clerk step sends whatever that
 * field holds, so authenticateCompany or useCompany must run before authenticateClerk.
 */
package com.garbevia.bestring.kds.signin;

import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in against the vendor web server. Two endpoints:
 *
 * <ul>
 *   <li>{@code POST /v1/vendor/company} with {@code {tabletLogin, password}} →
 *       {@code {companyId, displayName, events:[{id, eyebrow, name, sub}]}}.
 *   <li>{@code POST /v1/vendor/clerk} with {@code {companyId, username, password, locationGroupId}}
 *       → {@code {userId, name, admin, locations:[{id, eyebrow, name, sub}]}}. {@code 403} is
 *       {@link SignInGateway.NoLocationsException}.
 * </ul>
 *
 * A {@code 401} comes back {@code null}; {@code 400} and {@code 503} throw their own types, and every
 * other failure is an {@link IOException}.
 */
public class HttpSignInGateway implements SignInGateway {

    private static final String WHERE = "signin";
    /**
     * Media type sent with every request body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Connect and read timeout. */
    private static final long TIMEOUT_SECONDS = 5;

    private final String baseUrl;
    private final OkHttpClient client;

    /** The company the clerk step signs in under. */
    private long companyId;

    public HttpSignInGateway(String baseUrl) {
        // Stripping every trailing slash lets the paths, which start with one, join with exactly
        // one; a base ending in two slashes loses both. A null base becomes empty, so requests
        // then carry only the path.
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        // One client serves both endpoints, each call giving up after 5 seconds to connect or 5
        // seconds waiting to read.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public Company authenticateCompany(String tablet, String secret) throws IOException {
        // The outer try makes a badly shaped answer an IOException and logs every failure once
        // before it leaves.
        try {
            JSONObject body = new JSONObject();
            try {
                body.put("tabletLogin", tablet);
                body.put("password", secret);
            } catch (JSONException badBody) {
                // Wrapping keeps IOException as the only checked exception callers see.
                throw new IOException("could not build the request", badBody);
            }

            JSONObject ok = post("/v1/vendor/company", body);
            // Null from post means a 401, which is a refusal rather than an error.
            if (ok == null) {
                KdsLog.info(WHERE, "company: refused");
                return null;
            }
            // getLong, getString and getJSONArray throw JSONException when a field is missing,
            // which the catch below turns into an IOException.
            long id = ok.getLong("companyId");
            // choices also stores this id in the companyId field, which is what the later clerk
            // call sends.
            Company company = new Company(id, ok.getString("displayName"),
                    choices(ok.getJSONArray("events"), id));
            KdsLog.info(WHERE, "company: " + company.displayName + " id=" + id
                    + " events=" + company.events.size());
            return company;
        } catch (JSONException badShape) {
            KdsLog.warn(WHERE, "company: answer shape unexpected from " + baseUrl, badShape);
            throw new IOException("the server's answer was not the shape this app expects", badShape);
        } catch (IOException unreachable) {
            // Typed failures such as RequestRejectedException or CannotVerifyException pass
            // through here unchanged, so callers can still tell them apart.
            KdsLog.warn(WHERE, "company: failed against " + baseUrl, unreachable);
            throw unreachable;
        }
    }

    @Override
    public Clerk authenticateClerk(String clerkId, String pin, String eventId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // Sends the field set by useCompany or by the last company sign-in; it stays 0 if
            // neither ran.
            body.put("companyId", companyId);
            body.put("username", clerkId);
            body.put("password", pin);
            // Event ids come from choices as String.valueOf of a long, so they parse back; any
            // other text fails here and becomes an IOException before any network call.
            body.put("locationGroupId", Long.parseLong(eventId));
        } catch (JSONException | NumberFormatException badId) {
            throw new IOException("could not build the request", badId);
        }
        // Separate from the body-building try, so a bad event id is thrown without being logged as
        // a server failure.
        try {
            JSONObject ok = post("/v1/vendor/clerk", body);
            if (ok == null) {
                KdsLog.info(WHERE, "clerk: refused");
                return null;
            }
            List<Choice> locations = choices(ok.getJSONArray("locations"), companyId);
            KdsLog.info(WHERE, "clerk: " + ok.getString("name") + " admin=" + ok.getBoolean("admin")
                    + " locations=" + locations.size());
            return new Clerk(String.valueOf(ok.getLong("userId")), ok.getString("name"),
                    ok.getBoolean("admin"), locations);
        } catch (NoLocationsException noAssignment) {
            KdsLog.warn(WHERE, "clerk: authentic but has no location at this event");
            throw noAssignment;
        } catch (JSONException badShape) {
            KdsLog.warn(WHERE, "clerk: answer shape unexpected from " + baseUrl, badShape);
            throw new IOException("the server's answer was not the shape this app expects", badShape);
        } catch (IOException unreachable) {
            KdsLog.warn(WHERE, "clerk: failed against " + baseUrl, unreachable);
            throw unreachable;
        }
    }

    @Override
    public void useCompany(long companyId) {
        this.companyId = companyId;
    }

    /**
     * Reads each element's id as a long and keeps it as text; name is required, while eyebrow and
     * sub fall back to empty. An empty array gives an empty list. The company argument is written
     * to the companyId field on every call.
     */
    private List<Choice> choices(JSONArray array, long company) throws JSONException {
        this.companyId = company;
        List<Choice> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            out.add(new Choice(String.valueOf(o.getLong("id")),
                    o.optString("eyebrow", ""), o.getString("name"), o.optString("sub", "")));
        }
        return out;
    }

    /** POSTs and returns the JSON body for 2xx, null for 401; throws for everything else IOException-shaped. */
    private JSONObject post(String path, JSONObject body) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // try-with-resources closes the response and its body on every path out.
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            // Status codes are checked before isSuccessful, so 401 becomes null and 403, 400 and
            // 503 become typed exceptions carrying the server's message.
            if (response.code() == 401) {
                return null;
            }
            if (response.code() == 403) {
                throw new NoLocationsException(messageFrom(response));
            }
            if (response.code() == 400) {
                throw new RequestRejectedException(messageFrom(response));
            }
            if (response.code() == 503) {
                throw new CannotVerifyException(messageFrom(response));
            }
            // Any other non-2xx code, for example 500, becomes a plain IOException reading "server
            // returned 500".
            if (!response.isSuccessful()) {
                throw new IOException("server returned " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("empty response");
            }
            try {
                // A body that is not a JSON object becomes an IOException.
                return new JSONObject(responseBody.string());
            } catch (JSONException badBody) {
                throw new IOException("could not read the server's answer", badBody);
            }
        }
    }

    /** The {@code message} field of an error answer, or empty when there is none. */
    private static String messageFrom(Response response) {
        try {
            ResponseBody b = response.body();
            // Reads the error body once. A missing body, an unreadable body or a missing message
            // field all give an empty string.
            return b == null ? "" : new JSONObject(b.string()).optString("message", "");
        } catch (IOException | JSONException noBody) {
            return "";
        }
    }
}
