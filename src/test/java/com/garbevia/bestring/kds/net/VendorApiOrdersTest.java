/*
 * Runs VendorApi order lookup and void against two servers. The first is VendorStandIn, seeded
 * from stubs/vendor/seed.json and listening on the port of the configured API URL; the second is
 * an ad hoc loopback HttpServer. Each void refusal surfaces as its own IOException subclass, and
 * each accepted void as a VoidOutcome value. enrolledAt gives each location its own preferences
 * file, so two enrolments in one test keep separate credentials.
 */
package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.stubs.vendor.VendorStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lookup and the void, as the client reads the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class VendorApiOrdersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String url = app.getString(R.string.online_ordering_api_url);

    /**
     * Naming the preferences "at" plus the location keeps the 9001 and 9002 credentials apart.
     */
    private VendorApi enrolledAt(long locationId) throws IOException {
        VendorApi api = new VendorApi(url, new CredentialStore(app.getSharedPreferences("at" + locationId, 0)));
        api.enrol(101, locationId, 7001, "tablet-" + locationId);
        return api;
    }

    @Test
    public void lookupAndEachVoidAnswerAreToldApart() throws IOException {
        VendorStandIn vendor = new VendorStandIn(Paths.get("stubs/vendor/seed.json"));
        vendor.start(URI.create(url).getPort());
        try {
            VendorApi grill = enrolledAt(9001);
            List<QueueOrder> found = grill.lookup("K7Q2");
            // The seeded code K7Q2 resolves to order o-1001 with two items.
            assertEquals("o-1001", found.get(0).getOrderId());
            assertEquals(2, found.get(0).getItems().size());
            // An unknown code gives an empty list, not an exception.
            assertTrue(grill.lookup("ZZZZ").isEmpty());

            expectRefusal(grill, "o-1001", "1111", null, VendorApi.VoidRefused.class);
            expectRefusal(grill, "o-1001", "2468", Collections.singletonList(1L), VendorApi.VoidItemsUnsupported.class);
            expectRefusal(enrolledAt(9002), "o-2001", "2468", null, VendorApi.VoidNotConfigured.class);

            // An empty line list is accepted as a whole-order void, while the one-line list above
            // was refused.
            assertEquals(VendorApi.VoidOutcome.REQUESTED, grill.voidOrder("o-1001", "2468", Collections.emptyList()));
            assertTrue("voided orders leave the lookup", grill.lookup("K7Q2").isEmpty());
            // Once o-1003 is marked picked up, its void comes back as REJECTED, a return value
            // rather than an exception.
            grill.advance("o-1003", QueueOrder.PICKED_UP, 7001);
            assertEquals(VendorApi.VoidOutcome.REJECTED, grill.voidOrder("o-1003", "2468", null));
        } finally {
            vendor.stop();
        }
    }

    @Test
    public void anAcceptedVoidWithoutAKnownOutcomeIsPending() throws IOException {
        // Port 0 lets the system choose a free port, and the loopback address keeps the server
        // local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets this body, whose outcome the client maps to PENDING. The api
            // below is never enrolled.
            byte[] body = "{\"outcome\":\"queued\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            VendorApi api = new VendorApi("http://127.0.0.1:" + server.getAddress().getPort(),
                    new CredentialStore(app.getSharedPreferences("pending", 0)));
            assertEquals(VendorApi.VoidOutcome.PENDING, api.voidOrder("o-1", "2468", null));
        } finally {
            server.stop(0);
        }
    }

    /**
     * fail throws AssertionError, which is not an IOException and so escapes the catch; comparing
     * getClass exactly means a subclass also fails.
     */
    private static void expectRefusal(VendorApi api, String orderId, String code, List<Long> lines,
                                      Class<? extends IOException> refusal) {
        try {
            api.voidOrder(orderId, code, lines);
            fail("expected " + refusal.getSimpleName());
        } catch (IOException e) {
            assertEquals(refusal, e.getClass());
        }
    }
}
