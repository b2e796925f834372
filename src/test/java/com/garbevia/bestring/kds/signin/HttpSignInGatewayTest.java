/*
 * Checks how HttpSignInGateway reads each vendor answer, using a loopback HttpServer that replies
 * with whatever status and body answer() last set. The handler records each request body in
 * lastRequest, so tests can also check what the gateway sent. @Before and @After give each test
 * its own server on a free port. The tests cover parsing the company and clerk answers, and
 * mapping each HTTP status to an outcome.
 */
package com.garbevia.bestring.kds.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the gateway reads each answer of the vendor server, from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpSignInGatewayTest {

    private HttpServer server;
    private HttpSignInGateway gateway;
    private int status;
    private String answer;
    private String lastRequest;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the reply is sent, so it is available as soon as the
            // gateway call returns.
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        gateway = new HttpSignInGateway("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aCompanyAnswerIsReadAndItsIdCarriedIntoTheClerkStep() throws IOException {
        // The numeric event id becomes the string "501", and an event with no eyebrow reads as "".
        answer(200, "{\"companyId\":101,\"displayName\":\"Harbor\",\"events\":[{\"id\":501,\"name\":\"Market\"}]}");
        SignInGateway.Company company = gateway.authenticateCompany("harbor", "pw");
        assertEquals("Harbor", company.displayName);
        assertEquals("501", company.events.get(0).id);
        assertEquals("", company.events.get(0).eyebrow);

        answer(200, "{\"userId\":7001,\"name\":\"Ana\",\"admin\":true,\"locations\":[{\"id\":9001,\"name\":\"Grill\"}]}");
        // The clerk request carries companyId 101 from the earlier company answer, and the event
        // id "501" is sent as the number locationGroupId.
        SignInGateway.Clerk clerk = gateway.authenticateClerk("ana", "1111", "501");
        assertEquals("7001", clerk.id);
        assertTrue(clerk.admin);
        assertTrue(lastRequest, lastRequest.contains("\"companyId\":101"));
        assertTrue(lastRequest, lastRequest.contains("\"locationGroupId\":501"));
    }

    @Test
    public void eachStatusMapsToItsOwnOutcome() throws IOException {
        // 401 means wrong credentials and gives null for both steps, not an exception.
        answer(401, "{}");
        assertNull(gateway.authenticateCompany("harbor", "wrong"));
        assertNull(gateway.authenticateClerk("ana", "wrong", "501"));
        // 403, 400 and 503 each map to their own exception, while 500 gives a plain IOException,
        // checked by exact class.
        expect(403, SignInGateway.NoLocationsException.class);
        expect(400, SignInGateway.RequestRejectedException.class);
        expect(503, SignInGateway.CannotVerifyException.class);
        expect(500, IOException.class);

        // A 200 answer with no companyId is rejected as a plain IOException.
        answer(200, "{\"displayName\":\"no id\"}");
        try {
            gateway.authenticateCompany("harbor", "pw");
            fail("an answer without companyId is not a company");
        } catch (IOException expected) {
            assertEquals(IOException.class, expected.getClass());
        }

        // lastRequest is reset so the check below can show the gateway sent nothing.
        lastRequest = null;
        try {
            gateway.authenticateClerk("ana", "1111", "not-a-number");
            fail("an event id that is not a number cannot be sent");
        } catch (IOException expected) {
            assertNull("nothing was sent", lastRequest);
        }
    }

    private void answer(int status, String body) {
        this.status = status;
        this.answer = body;
    }

    /**
     * Uses the clerk call. The AssertionError from fail is not an IOException, so it passes the
     * catch.
     */
    private void expect(int code, Class<? extends IOException> type) {
        answer(code, "{\"message\":\"from the server\"}");
        try {
            gateway.authenticateClerk("ana", "1111", "501");
            fail(code + " should throw");
        } catch (IOException thrown) {
            assertEquals(type, thrown.getClass());
        }
    }
}
