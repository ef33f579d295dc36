/*
 * Sorts one log line into a LogEntry category, or returns null when the line is filtered out or no
 * rule matches. The line is lowercased once and then tested against substring rules in a fixed
 * order, and the first rule that matches decides the result. Authentication markers come first,
 * then outbound protocol read failures, the shared TLS marker list, WebSocket, REALITY, generic
 * TLS, DNS, refused and timeout. The static marker list is only read, so calls share no state that
 * changes.
 */
package app.tunnel2;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class ErrorClassifier {
    /**
     * Lines with any of these substrings are classified as TLS before the WebSocket and REALITY
     * rules run, so a certificate failure on a WebSocket transport is reported as TLS.
     */
    public static final List tlsErrorMarkers = ArraysKt.asList(new String[]{"failed to verify certificate", "peer cert is invalid",
            "peer cert is unrecognized", "x509:"});

    public static LogEntry classify(String entry) {
        Intrinsics.checkNotNullParameter(entry, "text");
        // Locale.ROOT keeps the lowercasing the same whatever the device locale is, so the ASCII
        // markers below match the same way everywhere.
        String lower = entry.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        if (StringsKt.contains(lower, "from tcp:127.0.0.1:", false) && StringsKt.contains(lower, "proxy/socks: failed to read request > eof", false)) {
            return null;
        }
        if (StringsKt.contains(lower, "invalid user", false) || StringsKt.contains(lower, "authentication rejected", false) || StringsKt.contains(lower, "authentication failed", false) || StringsKt.contains(lower, "unauthorized", false)) {
            return LogEntry.AUTHENTICATION;
        }
        // An outbound vmess, vless or trojan line counts only when it also shows a header read or
        // decode failure, a reset or an EOF. For example, a vless outbound line ending in "> eof"
        // returns ACCOUNT_OR_PROTOCOL.
        if ((StringsKt.contains(lower, "proxy/vmess/outbound", false) || StringsKt.contains(lower, "proxy/vless/outbound", false) || StringsKt.contains(lower, "proxy/trojan/outbound", false)) && (StringsKt.contains(lower, "failed to read response header", false) || StringsKt.contains(lower, "failed to read header", false) || StringsKt.contains(lower, "failed to decode response header", false) || StringsKt.contains(lower, "unable to read header len", false) || StringsKt.contains(lower, "connection reset by peer", false) || StringsKt.contains(lower, "unexpected eof", false) || StringsKt.endsWith(lower, "> eof", false))) {
            return LogEntry.ACCOUNT_OR_PROTOCOL;
        }
        List list = tlsErrorMarkers;
        if (list == null || !list.isEmpty()) {
            // The first marker found returns TLS, so the order of the list does not change the
            // result.
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (StringsKt.contains(lower, (String) it.next(), false)) {
                    return LogEntry.TLS;
                }
            }
        }
        // "404" counts only together with "websocket" or "bad status". For example, "bad status
        // 404" matches here.
        if ((StringsKt.contains(lower, "websocket", false) || StringsKt.contains(lower, "bad status", false)) && (StringsKt.contains(lower, "failed", false) || StringsKt.contains(lower, "error", false) || StringsKt.contains(lower, "404", false))) {
            return LogEntry.WEBSOCKET;
        }
        if (StringsKt.contains(lower, "reality", false) && (StringsKt.contains(lower, "failed", false) || StringsKt.contains(lower, "error", false) || StringsKt.contains(lower, "rejected", false))) {
            return LogEntry.REALITY;
        }
        // Broad TLS fallback that runs after the specific markers. For example, "tls handshake
        // error" returns TLS.
        if ((StringsKt.contains(lower, "tls", false) || StringsKt.contains(lower, "certificate", false)) && (StringsKt.contains(lower, "failed", false) || StringsKt.contains(lower, "error", false) || StringsKt.contains(lower, "handshake", false))) {
            return LogEntry.TLS;
        }
        // "lookup " keeps its trailing space and must appear together with "failed".
        if (StringsKt.contains(lower, "unknown host", false) || StringsKt.contains(lower, "no such host", false) || (StringsKt.contains(lower, "lookup ", false) && StringsKt.contains(lower, "failed", false))) {
            return LogEntry.DNS;
        }
        // Refusal is checked before timeout, so a line that mentions both is reported as REFUSED.
        if (StringsKt.contains(lower, "connection refused", false)) {
            return LogEntry.REFUSED;
        }
        if (StringsKt.contains(lower, "timeout", false) || StringsKt.contains(lower, "timed out", false)) {
            return LogEntry.TIMEOUT;
        }
        return null;
    }
}
