/*
 * Checks a SOCKS listener by tunnelling a plain HTTP GET to port 80 of a target host and reading
 * back only the status line. probeSocks opens the tunnel, uses what is left of one time budget as
 * the connect and read timeouts, then hands the streams to sendProbeRequest, which writes the
 * request and parses the status code. Any status from 200 to 399 counts as healthy, while a
 * failure anywhere yields an unhealthy result with no status. Durations come from the monotonic
 * elapsedRealtime clock.
 */
package app.tunnel;

import java.nio.charset.StandardCharsets;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends a small HTTP GET through a SOCKS listener and reports whether a
 * 2xx or 3xx status line came back.
 */
public final class SocksHealthProbe {
    public static final SocksHealthProbe INSTANCE = new SocksHealthProbe();

    /**
     * Two fixed targets, each giving host, request path and Host header value; probeSocks checks
     * one target per call.
     */
    public static final SocksHealthProbeTarget[] PROBE_TARGETS = new SocksHealthProbeTarget[] {
            new SocksHealthProbeTarget(
                    "connectivitycheck.gstatic.com",
                    "/generate_204",
                    "connectivitycheck.gstatic.com"
            ),
            new SocksHealthProbeTarget(
                    "cloudflare.com",
                    "/cdn-cgi/trace",
                    "cloudflare.com"
            )
    };

    public static SocksHealthProbeResult probeSocks(String socksHost, int socksPort, SocksHealthProbeTarget target, int timeoutMillis) {
        long startedAtMillis = SystemClock.elapsedRealtime();
        // A timeout below 1 is raised to 1 ms, so 0 gives a deadline one millisecond after the
        // start.
        long deadlineMillis = startedAtMillis + (timeoutMillis < 1 ? 1 : timeoutMillis);
        try (Socket upstream = SocksTunnelClient.openSocksTunnel(
                socksHost,
                socksPort,
                target.host,
                80,
                (int) RangesKt.coerceIn(deadlineMillis - SystemClock.elapsedRealtime(), 1L, 2147483647L))) {
            // The read timeout is whatever remains of the same deadline after connecting, clamped
            // to at least 1 ms since a socket timeout of 0 would mean waiting forever.
            upstream.setSoTimeout((int) RangesKt.coerceIn(deadlineMillis - SystemClock.elapsedRealtime(), 1L, 2147483647L));
            BufferedInputStream upstreamInput = new BufferedInputStream(upstream.getInputStream());
            OutputStream upstreamOutput = upstream.getOutputStream();
            Integer statusCode = sendProbeRequest(upstreamInput, upstreamOutput, target);
            boolean healthy = statusCode != null && statusCode >= 200 && statusCode <= 399;
            long elapsed = SystemClock.elapsedRealtime() - startedAtMillis;
            if (elapsed < 0) elapsed = 0;
            return new SocksHealthProbeResult(healthy, statusCode, elapsed);
        } catch (Throwable e) {
            // Any failure while connecting, probing or closing counts as unhealthy.
            long elapsed = SystemClock.elapsedRealtime() - startedAtMillis;
            return new SocksHealthProbeResult(false, null, elapsed >= 0 ? elapsed : 0);
        }
    }

    public static Integer sendProbeRequest(BufferedInputStream inp, OutputStream output, SocksHealthProbeTarget target) throws IOException {
        String request = "GET " + target.path + " HTTP/1.1\r\n"
                + "Host: " + target.hostHeader + "\r\n"
                + "Connection: close\r\n"
                + "User-Agent: Acmelink/0.7.3\r\n"
                + "\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        output.write(bytes);
        output.flush();
        // ISO-8859-1 maps each byte to one char, so the status line is read without decoding
        // errors.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inp, StandardCharsets.ISO_8859_1), 8192);
        String line = reader.readLine();
        if (line == null) line = "";
        // The status is the second space-separated token: "HTTP/1.1 204 No Content" gives 204,
        // while an empty line or a non-numeric token gives null.
        String statusSegment = CollectionsKt.getOrNull(StringsKt.split(line, new char[]{' '}, false, 0), 1);
        return statusSegment != null ? StringsKt.toIntOrNull(statusSegment) : null;
    }
}
