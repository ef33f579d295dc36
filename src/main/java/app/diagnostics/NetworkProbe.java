/*
 * Measures whether a host is reachable: resolve its name, collect the distinct textual addresses,
 * then, if a port is given, try TCP connects to the first three resolved addresses in order with a
 * 1500 ms timeout each, stopping at the first success. Every outcome is a NetworkProbeResult
 * carrying the whole elapsed time in milliseconds, and failures carry a readable message instead
 * of throwing.
 */
package app.diagnostics;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.tunnel.DnsResolver;
import app.tunnel.NetworkProbeResult;
import app.tunnel.TunnelHelpers;
import app.ui.binding.ResultUtils;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * The network tools' reachability probe (SuspendTask kind 10): a DNS lookup, then a TCP connect to
 * the first three addresses with 1.5 s each. Blocking; run it off the main thread.
 */
public abstract class NetworkProbe {
    public static NetworkProbeResult probe(String host, Integer port) {
        Object obj;
        long startNs = System.nanoTime();
        try {
            // Any resolver exception becomes a failure value, so DNS errors reach the result
            // message rather than the caller.
            obj = DnsResolver.resolve(host);
        } catch (Throwable th6) {
            obj = ResultUtils.createFailure(th6);
        }
        Throwable resolveError = ResultUtils.exceptionOrNull(obj);
        if (resolveError == null) {
            List<InetAddress> list = (List) obj;
            ArrayList destination2 = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String hostAddress = ((InetAddress) it.next()).getHostAddress();
                if (hostAddress != null) {
                    destination2.add(hostAddress);
                }
            }
            // Duplicates are dropped keeping first-seen order, e.g. addresses a, b, a give a, b.
            List resolvedIps = CollectionsKt.distinct(destination2);
            if (port != null) {
                // Try a TCP connect to the first few resolved addresses.
                Iterator it2 = CollectionsKt.take(list, 3).iterator();
                // The connect list is the raw resolver list, so a repeated address can use one of
                // the three slots; at most about 4.5 s goes on connect timeouts.
                String lastError = null;
                while (it2.hasNext()) {
                    InetAddress address = (InetAddress) it2.next();
                    Object attempt;
                    try {
                        Socket socket = new Socket();
                        try {
                            socket.connect(new InetSocketAddress(address, port.intValue()), 1500);
                        } catch (Throwable th7) {
                            // The socket is closed on a failed connect and the error rethrown, so
                            // the outer catch records it as this attempt's failure.
                            TunnelHelpers.closeSafely(socket, th7);
                            throw th7;
                        }
                        socket.close();
                        attempt = Unit.INSTANCE;
                    } catch (Throwable th8) {
                        attempt = ResultUtils.createFailure(th8);
                    }
                    if (!(attempt instanceof Result.Failure)) {
                        // Elapsed nanoseconds are divided down to whole milliseconds, e.g.
                        // 1,234,567,890 ns gives 1234.
                        return new NetworkProbeResult(true, resolvedIps, address.getHostAddress(), (System.nanoTime() - startNs) / 1000000, null, 16);
                    }
                    Throwable attemptError = ResultUtils.exceptionOrNull(attempt);
                    // Each failure overwrites the previous one, so only the last attempt's message
                    // survives.
                    lastError = attemptError != null ? attemptError.getMessage() : null;
                }
                // Example: port 443 with a final "connect timed out" gives "TCP port 443 is not
                // reachable: connect timed out"; an empty address list skips the loop and leaves
                // no suffix.
                String detail = lastError != null ? ": ".concat(lastError) : "";
                return new NetworkProbeResult(false, resolvedIps, null, (System.nanoTime() - startNs) / 1000000, "TCP port " + port + " is not reachable" + detail, 4);
            }
            // Without a port the probe succeeds exactly when DNS produced at least one address.
            NetworkProbeResult dnsOnlyProbe = new NetworkProbeResult(!resolvedIps.isEmpty(), resolvedIps, null, (System.nanoTime() - startNs) / 1000000, resolvedIps.isEmpty() ? "DNS returned no address." : null, 4);
            return dnsOnlyProbe;
        }
        String message = resolveError.getMessage();
        // A null error message leaves "DNS lookup failed: ", and trim drops the trailing space.
        NetworkProbeResult networkProbeResult = new NetworkProbeResult(false, null, null, (System.nanoTime() - startNs) / 1000000, StringsKt.trim((CharSequence) "DNS lookup failed: ".concat(message != null ? message : "")).toString(), 6);
        return networkProbeResult;
    }
}
