package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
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
 * Everything the app asks the online-ordering server for, in one place.
 *
 * <h3>Two clients, not one</h3>
 *
 * <p>Enrolment and minting the access token go through a client
 * <em>without</em> {@link VendorAuthenticator}; every other call goes
 * through the client that carries the bearer and refreshes it on a 401.
 */
public class VendorApi {

    private static final String WHERE = "api";

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long READ_TIMEOUT_SECONDS = 12;

    private final String baseUrl;
    private final CredentialStore credentials;

    /** Enrolment and token mint -- no bearer, no authenticator. */
    private final OkHttpClient plain;

    /** Everything else -- carries the bearer and refreshes on a 401. */
    private final OkHttpClient client;

    public VendorApi(String baseUrl, CredentialStore credentials) {
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.credentials = credentials;

        this.plain = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        // The authenticator mints tokens through mintToken, which uses the plain client. Using
        // client there would send the mint through the authenticator itself.
        final VendorAuthenticator auth = new VendorAuthenticator(credentials,
                (deviceId, deviceCredential) -> mintToken(deviceId, deviceCredential));

        // newBuilder shares the timeouts and connection pool with plain, and adds the bearer
        // interceptor and the 401 handling on top.
        this.client = plain.newBuilder()
                .addInterceptor(auth)
                .authenticator(auth)
                .build();
    }

    // -- enrolment ------------------------------------------------------

    /**
     * The handshake that comes before any polling: tell the server
     * which company, location and user this device belongs to, and take
     * back the device credential.
     *
     * @throws IOException on any network or non-2xx answer. A response
     *         without a credential is also a failure.
     */
    public void enrol(long companyId, long locationId, long userId, String deviceId)
            throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("companyId", companyId);
            body.put("locationId", locationId);
            body.put("userId", userId);
            body.put("deviceId", deviceId);
        } catch (JSONException e) {
            throw new IOException("could not build the enrolment request", e);
        }
        try {
            // A 401 from enrol surfaces here as Refused, a subclass of IOException, so it is
            // logged and rethrown by the IOException catch below.
            final JSONObject answer = post(plain, "/v1/vendor/enrol", body);
            // The credential is saved only after a successful answer that contains
            // "deviceCredential". getString throws JSONException if the key is absent, and nothing
            // is stored in that case.
            credentials.saveEnrolment(answer.getString("deviceCredential"),
                    deviceId, companyId, locationId);
            KdsLog.info(WHERE,
                    "enrolled device " + deviceId + " company=" + companyId
                            + " location=" + locationId);
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "enrol: no credential in the answer", e);
            throw new IOException("the server did not return a device credential", e);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "enrol failed against " + baseUrl
                    + " (this tablet will not poll until it enrols)", e);
            throw e;
        }
    }

    // -- token ----------------------------------------------------------

    /**
     * Trade the device credential for a bearer.
     *
     * <p>Returns {@code null} when the server <em>refuses</em> the device
     * (401). Anything else that goes wrong throws {@link IOException}.
     */
    private String mintToken(String deviceId, String deviceCredential)
            throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("deviceCredential", deviceCredential);
        } catch (JSONException e) {
            throw new IOException("could not build the token request", e);
        }
        try {
            final String token = post(plain, "/v1/vendor/token", body)
                    .getString("accessToken");
            KdsLog.info(WHERE, "token minted for " + deviceId);
            return token;
        } catch (Refused e) {
            KdsLog.warn(WHERE, "token refused for " + deviceId
                    + " -- this device looks revoked, it will stop retrying", e);
            return null;
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "token: no accessToken in the answer", e);
            throw new IOException("the server did not return a token", e);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "token: failed against " + baseUrl, e);
            throw e;
        }
    }

    // -- queue ----------------------------------------------------------

    /**
     * One shot of the open queue.
     *
     * @throws IOException on network trouble or a non-2xx answer.
     */
    public List<QueueOrder> fetchQueue() throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders")
                .get()
                .build();

        // try-with-resources closes the response on every path, including the throws below, so the
        // connection is always released.
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("queue returned " + response.code());
            }
            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty queue response");
            }
            try {
                // body.string() reads the whole body into memory and can be called only once.
                final List<QueueOrder> orders = parseQueue(new JSONObject(body.string()));
                KdsLog.info(WHERE, "queue: " + orders.size() + " open order(s)");
                return orders;
            } catch (JSONException e) {
                KdsLog.warn(WHERE, "queue: could not read the answer", e);
                throw new IOException("could not read the queue", e);
            }
        }
    }

    // -- fulfillment ----------------------------------------------------

    /**
     * Records one step forward for an order, through the authenticated
     * client.
     *
     * @throws IOException on any non-2xx answer.
     */
    public void advance(String orderId, int toStatus, long userId) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("toStatus", toStatus);
            body.put("userId", userId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the fulfillment request", e);
        }
        // orderId is pasted into the path without encoding. A 401 that survives the authenticator
        // surfaces as Refused.
        post(client, "/v1/vendor/orders/" + orderId + "/fulfillment", body);
    }

    /**
     * Undoes the pickup of an order, through the authenticated client.
     *
     * @throws IOException on any non-2xx answer.
     */
    public void undoPickup(String orderId, long userId) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the undo request", e);
        }
        post(client, "/v1/vendor/orders/" + orderId + "/undo-pickup", body);
    }

    // -- lookup ---------------------------------------------------------

    /**
     * Searches orders for a term.
     *
     * @throws IOException on network trouble or a non-2xx answer
     */
    public List<QueueOrder> lookup(String term) throws IOException {
        // HttpUrl.parse returns null for a malformed base URL, and that would throw
        // NullPointerException here rather than IOException. addQueryParameter encodes the term.
        final HttpUrl url = HttpUrl.parse(baseUrl + "/v1/vendor/orders/lookup")
                .newBuilder()
                .addQueryParameter("term", term)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/lookup", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("lookup returned " + response.code());
            }
            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty lookup response");
            }
            try {
                return parseQueue(new JSONObject(body.string()));
            } catch (JSONException e) {
                throw new IOException("could not read the lookup answer", e);
            }
        }
    }

    // -- void -----------------------------------------------------------

    /**
     * The outcome of a void request, as reported by the server's
     * {@code outcome} field.
     */
    public enum VoidOutcome {
        /** The server reported {@code requested}. */
        REQUESTED,
        /** Accepted, but the server did not say which outcome. */
        PENDING,
        /** The server reported {@code rejected}. */
        REJECTED,
    }

    /** The manager code was not accepted. */
    public static final class VoidRefused extends IOException {
        VoidRefused(String message) { super(message); }
    }

    /** This menu has no manager code set, so nothing can be voided from here. */
    public static final class VoidNotConfigured extends IOException {
        VoidNotConfigured(String message) { super(message); }
    }

    /** The server answered 501: voiding single lines is not available. */
    public static final class VoidItemsUnsupported extends IOException {
        VoidItemsUnsupported(String message) { super(message); }
    }

    /**
     * Voids an order, or some of its lines, against the manager code.
     *
     * <p>Item ids are sent only when some are given; otherwise the whole
     * order is voided.
     *
     * @throws VoidRefused           the code did not match
     * @throws VoidNotConfigured     the menu has no code set
     * @throws VoidItemsUnsupported  line voids are not available
     * @throws IOException           anything else
     */
    public VoidOutcome voidOrder(String orderId, String adminCode, List<Long> orderItemIds) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("adminCode", adminCode);
            // A null or empty list omits "orderItemIds" entirely, which asks for the whole order
            // to be voided rather than sending an empty array.
            if (orderItemIds != null && !orderItemIds.isEmpty()) {
                final JSONArray ids = new JSONArray();
                // longValue throws NullPointerException on a null element in the list.
                for (Long id : orderItemIds) ids.put(id.longValue());
                body.put("orderItemIds", ids);
            }
        } catch (JSONException e) {
            throw new IOException("could not build the void request", e);
        }
        final String path = "/v1/vendor/orders/" + orderId + "/void";
        final Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            final ResponseBody responseBody = response.body();
            // The body is read before the status checks because the 403 branch needs its text. A
            // missing body reads as "".
            final String payload = responseBody == null ? "" : responseBody.string();

            if (response.code() == 403) {
                // A 403 covers both a wrong code and an unconfigured one;
                // only the body tells them apart.
                if (payload.contains("no_admin_code")) {
                    KdsLog.warn(WHERE, "void " + orderId + ": the menu has no manager code");
                    throw new VoidNotConfigured("no manager code is configured for this menu");
                }
                KdsLog.warn(WHERE, "void " + orderId + ": manager code not accepted");
                throw new VoidRefused("that manager code was not accepted");
            }
            if (response.code() == 501) {
                KdsLog.warn(WHERE, "void " + orderId + ": line voids are not available");
                throw new VoidItemsUnsupported("voiding single lines is not available");
            }
            if (!response.isSuccessful()) {
                throw new IOException("void returned " + response.code());
            }

            try {
                // Any outcome other than "requested" or "rejected", including a missing one, maps
                // to PENDING.
                final String outcome = new JSONObject(payload).optString("outcome", "");
                final VoidOutcome result;
                if ("requested".equals(outcome)) {
                    result = VoidOutcome.REQUESTED;
                } else if ("rejected".equals(outcome)) {
                    result = VoidOutcome.REJECTED;
                } else {
                    result = VoidOutcome.PENDING;
                }
                KdsLog.info(WHERE, "void " + orderId + ": " + result);
                return result;
            } catch (JSONException e) {
                // A void the server accepted but could not describe. It
                // still happened, so this is not a failure to report.
                KdsLog.warn(WHERE, "void " + orderId + ": accepted, answer unreadable", e);
                return VoidOutcome.PENDING;
            }
        }
    }

    // -- station --------------------------------------------------------

    /**
     * Reads whether ordering on this station is closed. Takes no code,
     * unlike the write.
     *
     * @throws IOException on network trouble or a non-2xx answer
     */
    public StationState readStation() throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station")
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/station", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty station response");
            }
            try {
                return StationState.from(new JSONObject(body.string()));
            } catch (JSONException e) {
                throw new IOException("could not read the station", e);
            }
        }
    }

    /**
     * Closes ordering on this station, or reopens it, through the
     * authenticated client.
     *
     * @param adminCode the manager code. Not logged.
     * @throws StationRefused       the code was not accepted
     * @throws StationServerClosed  the station was closed centrally
     * @throws IOException          anything else
     */
    public StationState setStation(boolean closed, String adminCode, long userId) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            body.put("closed", closed);
            body.put("adminCode", adminCode);
            body.put("userId", userId);
        } catch (JSONException e) {
            throw new IOException("could not build the station request", e);
        }
        final Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", "/v1/vendor/station", response.code());
            final ResponseBody responseBody = response.body();
            // As in voidOrder, the body is read up front. An empty payload on a 2xx fails the JSON
            // parse and surfaces as IOException.
            final String payload = responseBody == null ? "" : responseBody.string();

            if (response.code() == 403) {
                KdsLog.warn(WHERE, "station: manager code not accepted");
                throw new StationRefused("that manager code was not accepted");
            }
            // 409: the station was closed centrally and cannot be
            // reopened from here.
            if (response.code() == 409) {
                KdsLog.warn(WHERE, "station: closed centrally, not reopenable here");
                throw new StationServerClosed("this station was closed centrally");
            }
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            try {
                final StationState state = StationState.from(new JSONObject(payload));
                KdsLog.info(WHERE, "station is now " + state.getStatus());
                return state;
            } catch (JSONException e) {
                throw new IOException("could not read the station's answer", e);
            }
        }
    }

    /** The manager code was not accepted. */
    public static final class StationRefused extends IOException {
        StationRefused(String message) { super(message); }
    }

    /** The station was closed centrally (HTTP 409). */
    public static final class StationServerClosed extends IOException {
        StationServerClosed(String message) { super(message); }
    }

    // -- observability --------------------------------------------------

    /**
     * Uploads a batch of telemetry events through the authenticated
     * client.
     *
     * @return the number of events the server accepted, or the batch
     *         size if it did not say
     * @throws IOException on any non-2xx answer
     */
    public int postTelemetry(List<TelemetryEvent> batch) throws IOException {
        final JSONObject body = new JSONObject();
        try {
            final JSONArray events = new JSONArray();
            for (TelemetryEvent e : batch) {
                final JSONObject one = new JSONObject();
                one.put("action", e.getAction().name());
                one.put("occurredAtMs", e.getOccurredAtMs());
                if (e.getDetailJson() != null) {
                    one.put("detailJson", e.getDetailJson());
                }
                events.put(one);
            }
            body.put("events", events);
        } catch (JSONException e) {
            throw new IOException("could not build the telemetry batch", e);
        }

        final JSONObject response = post(client, "/v1/vendor/telemetry", body);
        // If the answer has no "accepted" field, the whole batch counts as accepted.
        return response.optInt("accepted", batch.size());
    }

    // -- the poller's view of us ----------------------------------------

    /** An anonymous adapter: the poller sees a fetcher, not an API. */
    public QueuePoller.QueueFetcher asFetcher() {
        return new QueuePoller.QueueFetcher() {
            @Override
            public List<QueueOrder> fetch() throws IOException {
                return fetchQueue();
            }
        };
    }

    // -- parsing & transport --------------------------------------------

    private static List<QueueOrder> parseQueue(JSONObject payload) throws JSONException {
        final JSONArray array = payload.getJSONArray("orders");
        final List<QueueOrder> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            // fulfillmentStatus can be JSON null; that reads as 0.
            int status = o.isNull("fulfillmentStatus") ? 0 : o.getInt("fulfillmentStatus");
            final QueueOrder order = new QueueOrder(
                    o.optString("orderId", String.valueOf(o.opt("id"))),
                    o.optString("uniqueServingNumber", ""),
                    o.optString("customerName", ""),
                    status,
                    parseTimestamp(o.optString("receivedTimestamp", null)));
            // Each missing limit falls back to OrderTimings.DEFAULT, except the start-to-ready
            // minimum, which defaults to 0.
            order.withTimings(
                    parseTimestamp(o.optString("stateSince", null)),
                    new OrderTimings(
                            o.optInt("newToStartMaxSeconds",
                                    OrderTimings.DEFAULT.getNewToStartMaxSeconds()),
                            o.optInt("startToReadyMinSeconds", 0),
                            o.optInt("startToReadyMaxSeconds",
                                    OrderTimings.DEFAULT.getStartToReadyMaxSeconds()),
                            o.optInt("readyToPickupMaxSeconds",
                                    OrderTimings.DEFAULT.getReadyToPickupMaxSeconds())));
            out.add(order.withItems(parseItems(o)));
        }
        return out;
    }

    /**
     * The order's lines. An order with no {@code items} key gives an
     * empty list rather than a parse failure.
     */
    private static List<LineItem> parseItems(JSONObject order) throws JSONException {
        if (!order.has("items")) return Collections.emptyList();
        final JSONArray array = order.getJSONArray("items");
        final List<LineItem> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            final List<String> mods = new ArrayList<>();
            final JSONArray modifiers = item.optJSONArray("modifiers");
            if (modifiers != null) {
                // getString throws on a null modifier entry, and that fails the whole queue parse.
                for (int m = 0; m < modifiers.length(); m++) mods.add(modifiers.getString(m));
            }
            out.add(new LineItem(
                    item.optLong("orderItemId", 0L),
                    item.optInt("quantity", 1),
                    item.optString("name", ""),
                    mods));
        }
        return out;
    }

    /**
     * Timestamps arrive with no zone designator and are parsed as UTC.
     * Anything past the seconds is dropped. A missing or unparseable
     * value yields the current time.
     */
    private static long parseTimestamp(String value) {
        if (value == null || value.isEmpty()) return System.currentTimeMillis();
        try {
            // A new formatter is built on every call, because SimpleDateFormat is not thread-safe.
            final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The value is cut to the first 19 characters, which drops fractional seconds and any
            // zone suffix. For example, "2020-01-02T03:04:05.678Z" becomes "2020-01-02T03:04:05",
            // read as UTC.
            final String trimmed = value.length() >= 19 ? value.substring(0, 19) : value;
            return parser.parse(trimmed).getTime();
        } catch (ParseException e) {
            // A parse failure gives "now", so an order with a bad timestamp looks freshly
            // received.
            return System.currentTimeMillis();
        }
    }

    private JSONObject post(OkHttpClient with, String path, JSONObject body) throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = with.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            // 401 is checked before isSuccessful so that callers can tell a refusal apart from
            // other failures.
            if (response.code() == 401) {
                throw new Refused("refused by the server");
            }
            if (!response.isSuccessful()) {
                throw new Failed(response.code());
            }
            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("empty response");
            }
            try {
                return new JSONObject(responseBody.string());
            } catch (JSONException e) {
                throw new IOException("could not read the server's answer", e);
            }
        }
    }

    private static final class Refused extends IOException {
        Refused(String message) { super(message); }
    }

    /** Any other non-2xx answer, with its status, so a caller can tell one refusal from another. */
    public static final class Failed extends IOException {
        public final int status;
        Failed(int status) { super("server returned " + status); this.status = status; }
    }
}
