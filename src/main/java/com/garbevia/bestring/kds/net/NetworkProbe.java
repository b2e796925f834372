package com.garbevia.bestring.kds.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Raw synchronous probes used by {@link NetworkMonitor}. Pure Java, no
 * Android API dependencies.
 *
 * <h2>Semantics</h2>
 *
 * <h3>{@link #dns(String, int)}</h3>
 * <ul>
 *   <li>{@link InetAddress#getByName} runs on a worker thread so the
 *       caller can apply its own time budget. The result is a success
 *       if the lookup returned within the budget without throwing.</li>
 *   <li>A lookup still running when the budget runs out is reported
 *       as a {@code DnsTimeout} failure.</li>
 * </ul>
 *
 * <h3>{@link #tcp(String, int, int)}</h3>
 * <ul>
 *   <li>Opens a TCP connection and returns success on either of:
 *     <ol>
 *       <li>the peer answers with any byte;</li>
 *       <li>the peer accepts the handshake but sends nothing before
 *           the read timeout.</li>
 *     </ol>
 *   </li>
 *   <li>A peer that closes the connection right after accepting, and
 *       any connect exception (refused, unreachable, timed out), is a
 *       failure.</li>
 * </ul>
 */
public final class NetworkProbe {

    private NetworkProbe() {}

    // ── DNS ────────────────────────────────────────────────────────

    /**
     * Synchronous DNS lookup.
     *
     * @param host fully-qualified hostname (or IPv4 literal).
     * @param timeoutMs DNS budget in milliseconds.
     */
    public static Result dns(String host, int timeoutMs) {
        // Latency is measured from here, so thread creation and start-up count against the
        // reported time as well as the lookup itself.
        final long start = System.currentTimeMillis();
        // Use a daemon thread so a wedged DNS doesn't block
        // application exit. Non-daemon would keep the JVM alive.
        final AtomicReference<Result> result = new AtomicReference<>();
        // The lookup result is handed back through an AtomicReference because it is written on the
        // worker thread and read on the caller's thread after join.
        final Thread lookup = new Thread(() -> {
            try {
                InetAddress.getByName(host);
                result.set(Result.ok(System.currentTimeMillis() - start));
            } catch (Exception failure) {
                result.set(Result.failed(
                        System.currentTimeMillis() - start,
                        failure.getClass().getName(),
                        failure.getMessage()));
            }
        }, "KdsDnsProbe-" + host);
        // The thread must be a daemon: a lookup that never returns would otherwise keep the JVM
        // from exiting, since nothing here can cancel getByName.
        lookup.setDaemon(true);
        lookup.start();

        try {
            // join returns after at most timeoutMs even if the lookup is still running; a
            // timeoutMs of 0 waits with no limit.
            lookup.join(timeoutMs);
        } catch (InterruptedException ignore) {
            // Restore the interrupt flag so the caller still sees the interruption; the code then
            // falls through and reports whatever result exists so far.
            Thread.currentThread().interrupt();
        }

        // A null result means the worker had not finished when the wait ended, whether by timeout
        // or by interruption. A lookup that finishes later still sets the reference, but nobody
        // reads it.
        final Result r = result.get();
        if (r != null) return r;
        // Thread didn't set a result — lookup exhausted the window.
        return Result.failed(
                System.currentTimeMillis() - start,
                "DnsTimeout",
                "DNS lookup exceeded " + timeoutMs + "ms");
    }

    // ── TCP ────────────────────────────────────────────────────────

    /**
     * Synchronous TCP reachability probe.
     *
     * <p>Any of these cases succeeds:
     * <ol>
     *   <li>The socket connect succeeded and the peer sent at least one
     *       byte.</li>
     *   <li>The socket connect succeeded and the read timed out before
     *       the peer sent anything.</li>
     * </ol>
     *
     * <p>All other paths ({@link java.net.ConnectException},
     * {@link java.net.SocketTimeoutException} at handshake,
     * {@link java.net.NoRouteToHostException}, a peer that closes right
     * after accepting, etc.) are failures.
     */
    public static Result tcp(String host, int port, int timeoutMs) {
        // Latency covers connect plus the first-byte read, so a silent peer adds up to
        // VERIFY_READ_TIMEOUT_MS to a successful result, for example a 40 ms connect reports about
        // 240 ms.
        final long start = System.currentTimeMillis();
        Socket sock = null;
        try {
            sock = new Socket();
            // timeoutMs bounds only the handshake. A timeout here is a SocketTimeoutException
            // thrown outside the inner try, so it lands in the outer catch as a failure, not a
            // success.
            sock.connect(new InetSocketAddress(host, port), timeoutMs);
            // Bound the wait for the first byte.
            sock.setSoTimeout(VERIFY_READ_TIMEOUT_MS);
            // This inner catch is only for the read, so a read timeout counts as success while a
            // connect timeout does not.
            try {
                // A single-byte read is enough: -1 means the peer
                // closed the socket right away, any byte means the peer
                // spoke first, and SocketTimeoutException means the peer
                // accepted the handshake but stayed silent.
                final int firstByte = sock.getInputStream().read();
                if (firstByte == -1) {
                    // Server accepted then immediately closed — not a
                    // usable connection.
                    return Result.failed(
                            System.currentTimeMillis() - start,
                            "EarlyEOF",
                            "Connection closed immediately after accept");
                }
                return Result.ok(System.currentTimeMillis() - start);
            } catch (SocketTimeoutException readTimeout) {
                // Connected but silent.
                return Result.ok(System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            // Any connect error, including an unresolvable host inside InetSocketAddress or a
            // negative or out-of-range port, ends up here as a failure carrying the exception's
            // class name.
            return Result.failed(
                    System.currentTimeMillis() - start,
                    e.getClass().getName(),
                    e.getMessage());
        } finally {
            // sock is null only if new Socket() itself threw. Close errors are ignored so they
            // cannot replace the result already returned.
            if (sock != null) {
                try { sock.close(); } catch (IOException ignore) {}
            }
        }
    }

    /** Maximum wait for the first byte after a successful TCP
     *  handshake. A peer that stays silent this long still counts as
     *  reachable. */
    private static final int VERIFY_READ_TIMEOUT_MS = 200;

    // ── Small value carrier ────────────────────────────────────────

    /** Per-probe result. Immutable. */
    public static final class Result {
        public final boolean success;
        /** Wall-clock duration the probe spent in flight. */
        public final long latencyMs;
        /** Fully-qualified exception class name (null on success). */
        public final String failureClass;
        /** Exception message (null on success). */
        public final String failureMessage;

        /**
         * success is not checked against the failure fields; use ok or failed to keep them
         * consistent.
         */
        public Result(boolean success, long latencyMs,
                String failureClass, String failureMessage) {
            this.success = success;
            this.latencyMs = latencyMs;
            this.failureClass = failureClass;
            this.failureMessage = failureMessage;
        }

        public static Result ok(long latencyMs) {
            return new Result(true, latencyMs, null, null);
        }

        public static Result failed(long latencyMs,
                String cls, String message) {
            return new Result(false, latencyMs, cls, message);
        }
    }
}
