package app.tunnel;

import app.diagnostics.AppUtilsKt;
import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

/**
 * Stores only rewritten, user-facing status text. Raw messages are mapped, shortened or dropped,
 * and quick repeats are skipped.
 */
public final class TunnelStatusLog {
    public final m4.a0_2 entries;
    public final m4.q0_2 entriesState;
    public LogLevel lastLevel;
    public long lastLoggedAt;
    public String lastMessage;
    public final Object lock = new Object();
    /**
     * Read on every append without the lock. Null disables the clearing rule.
     */
    public volatile Integer maxEntries;

    public TunnelStatusLog() {
        // entries is built over the same state object that log() replaces.
        m4.q0_2 state = m4.f0_2.a(l3.p_2.b);
        this.entriesState = state;
        this.entries = new m4.a0_2(state);
    }

    /**
     * Returns the text to store, or null to drop the message. The first matching branch wins, so
     * reordering the checks changes the output.
     */
    private final String sanitizePublicStatus(LogLevel level, String message) {
        // Redaction and masking run before any other check, so every prefix and pattern below sees
        // only the cleaned text.
        String redacted = LogRedaction.REDACT_PATTERN.g(message, new e3.c_2(23));
        String masked = LogRedaction.MASK_PATTERN.g(redacted, new e3.c_2(24));
        TunnelMessagePatterns tunnelMessagePatterns = TunnelMessagePatterns.INSTANCE;
        Intrinsics.checkNotNullParameter(masked, "message");
        String status = g4.p_2.N0(masked).toString();
        if (!g4.p_2.s0(status)) {
            if (!PingFormats.PATTERN.e(status)) {
                if (!g4.x_2.i0(status, "Exit detail: ", false)) {
                    if (g4.x_2.i0(status, "Secure storage ", false) || g4.x_2.i0(status, "Storage detail: ", false)) {
                        return g4.p_2.M0(600, status);
                    }
                    // Host key and fingerprint lines always return null and never reach the log.
                    if (g4.x_2.i0(status, "Host key:", true) || g4.x_2.i0(status, "Fingerprint:", true) || g4.x_2.i0(status, "Finger print:", true)) {
                        return null;
                    }
                    // A message that passes both the "rejected proxy/socks" and the "EOF" test
                    // skips every mapping below and is dropped.
                    if (!g4.p_2.j0(status, "rejected proxy/socks", true) || !g4.p_2.j0(status, "EOF", true)) {
                        g4.j serverMatch = TunnelMessagePatterns.CASE_INSENSITIVE_PATTERN.b(status);
                        String serverMessage;
                        if (serverMatch != null) {
                            String group = (String) l3.h_2.i0(1, serverMatch.a());
                            if (group != null) {
                                String serverText = g4.p_2.N0(group).toString();
                                if (serverText != null) {
                                    // If the captured server text passes the s0 test, only the
                                    // bare "Server Message:" header is returned.
                                    if (g4.p_2.s0(serverText)) {
                                        serverMessage = "Server Message:";
                                    } else {
                                        // Each <br>, <br/> or < br / > tag becomes a line break
                                        // before the text is split into lines.
                                        f4.g_2 lines = g4.p_2.w0(TunnelMessagePatterns.BR_TAG_PATTERN.f(serverText, "\n"));
                                        f4.g_2 mappedLines = new f4.g_2(lines, new e3.c_2(19), 1);
                                        d3.f0_2 isVisuallyBlank = new d3.f0_2(1, tunnelMessagePatterns, TunnelMessagePatterns.class, "isVisuallyBlank",
                                                "isVisuallyBlank(Ljava/lang/String;)Z", 0, 0, 8);
                                        // Keep at most the last 80 non-blank lines and 8000 characters.
                                        serverMessage = "Server Message:\n" + g4.p_2.O0(g4.p_2.M0(8000,
                                                l3.h_2.k0(l3.h_2.s0(80, f4.k_2.a0(new f4.f_2(mappedLines, false, isVisuallyBlank))), "\n", null,
                                                        null, null, 62))).toString();
                                    }
                                } else {
                                    serverMessage = null;
                                }
                            } else {
                                serverMessage = null;
                            }
                        } else {
                            serverMessage = null;
                        }
                        if (serverMessage != null) {
                            return serverMessage;
                        }
                        // The checks from here to the Locale.US step run on the original casing of
                        // status.
                        if (g4.x_2.i0(status, "ssh server version:", true)) {
                            return "SSH server ready.";
                        }
                        if (status.equalsIgnoreCase("ssh connected.")) {
                            return "SSH connected.";
                        }
                        if (g4.x_2.i0(status, "1FTunnel Connected", true)) {
                            return "Connected.";
                        }
                        if (g4.x_2.i0(status, "UDPGW ready", true)) {
                            return "UDPGW ready.";
                        }
                        if (g4.x_2.i0(status, "UDPGW active", true)) {
                            return "UDPGW active.";
                        }
                        if (g4.x_2.i0(status, "Stopping tunnel.", true)) {
                            return "Stopping.";
                        }
                        if (g4.x_2.i0(status, "Status disconnected", true)) {
                            return "Disconnected.";
                        }
                        g4.j connectingMatch = TunnelMessagePatterns.CONNECTING_PATTERN.d(status);
                        if (connectingMatch != null) {
                            String protocol = (String) connectingMatch.a().get(1);
                            // Locale.US keeps the upper-casing independent of the device locale.
                            // For example, "Connecting ssh to host" becomes "Connecting SSH.".
                            Locale locale = Locale.US;
                            Intrinsics.checkNotNullExpressionValue(locale, "US");
                            String upperCase = protocol.toUpperCase(locale);
                            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                            return AppUtilsKt.surround("Connecting ", upperCase, ".");
                        }
                        g4.j retryMatch = TunnelMessagePatterns.RECONNECT_ATTEMPT_PATTERN.d(status);
                        if (retryMatch != null) {
                            Object attempt = retryMatch.a().get(1);
                            Object delay = retryMatch.a().get(2);
                            // For example, "Reconnect attempt 3 in 10 seconds." becomes "Retry 3
                            // in 10s.".
                            return "Retry " + attempt + " in " + delay + "s.";
                        }
                        // This must stay above RECONNECT_AUTO_PATTERN. "Connection failed.
                        // Reconnect automatically in 5 seconds." matches both, and should give
                        // "Connection failed. Retry in 5s.".
                        g4.j failedMatch = TunnelMessagePatterns.CONNECTION_FAILED_PATTERN.d(status);
                        if (failedMatch != null) {
                            return "Connection failed. Retry in " + failedMatch.a().get(1) + "s.";
                        }
                        g4.j reconnectMatch = TunnelMessagePatterns.RECONNECT_AUTO_PATTERN.d(status);
                        if (reconnectMatch != null) {
                            return "Reconnect in " + reconnectMatch.a().get(1) + "s.";
                        }
                        Locale locale2 = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(locale2, "US");
                        // Every literal tested against lowerCase from here on must itself be
                        // lowercase, or it can never match.
                        String lowerCase = status.toLowerCase(locale2);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        if (lowerCase.equals("vpn socket protector ready.")) {
                            return "VPN ready.";
                        }
                        if (lowerCase.equals("tun interface closed.")) {
                            return null;
                        }
                        if (lowerCase.equals("tun-to-socks stopped.")) {
                            return "VPN route stopped.";
                        }
                        if (g4.x_2.i0(lowerCase, "tun-to-socks active", false)) {
                            return "VPN route active.";
                        }
                        if (g4.x_2.i0(lowerCase, "tun interface created", false)) {
                            return "VPN route ready.";
                        }
                        // Three spellings of the same event give one label.
                        if (lowerCase.equals("connecting ssh") || lowerCase.equals("connecting ssh.") || lowerCase.equals("ssh connecting.")) {
                            return "Connecting SSH.";
                        }
                        if (lowerCase.equals("ssh authenticate with password.")) {
                            return "Authenticating.";
                        }
                        if (g4.x_2.i0(lowerCase, "payload sent ", false)) {
                            return "Payload sent.";
                        }
                        // Returning null hides these messages entirely.
                        if (g4.x_2.i0(lowerCase, "socket protect applied", false) || lowerCase.equals("tls/sni handshake start.")) {
                            return null;
                        }
                        if (lowerCase.equals("tls/sni handshake success.")) {
                            return "SSL/SNI ready.";
                        }
                        if (g4.x_2.i0(lowerCase, "ssh forward successfully", false)) {
                            return "SSH forwarding ready.";
                        }
                        if (g4.x_2.i0(lowerCase, "engine active:", false)) {
                            return "Engine active.";
                        }
                        if (g4.x_2.i0(lowerCase, "xray starting", false)) {
                            return "Starting Xray.";
                        }
                        if (lowerCase.equals("xray process started.")) {
                            return "Xray core started.";
                        }
                        if (lowerCase.equals("xray local proxy ready.")) {
                            return "Xray local route ready.";
                        }
                        if (g4.x_2.i0(lowerCase, "xray local proxy is taking longer", false)) {
                            return "Xray startup is taking longer than expected.";
                        }
                        if (lowerCase.equals("xray route check started.")) {
                            return "Checking Xray route.";
                        }
                        if (lowerCase.equals("xray connected.")) {
                            return "Xray ready.";
                        }
                        if (g4.x_2.i0(lowerCase, "xray tls check unreachable", false)) {
                            return "TLS check could not reach server. Continuing with Xray.";
                        }
                        if (g4.x_2.i0(lowerCase, "xray route check pending", false)) {
                            return "Xray route check pending.";
                        }
                        if (g4.p_2.j0(lowerCase, "stalled/no-internet connection detected", false)) {
                            return "Internet paused. Reconnecting.";
                        }
                        // This needs "physical network" plus either "not available" or "was lost".
                        if (g4.p_2.j0(lowerCase, "physical network", false) && (g4.p_2.j0(lowerCase, "not available", false) || g4.p_2.j0(lowerCase, "was lost", false))) {
                            return "Network unavailable. Waiting.";
                        }
                        if (g4.x_2.i0(lowerCase, "network active", false)) {
                            return "Network active. Reconnecting.";
                        }
                        if (lowerCase.equals("reconnecting now.")) {
                            return "Reconnecting now.";
                        }
                        if (g4.x_2.i0(lowerCase, "connection failed. preparing", false)) {
                            return "Connection failed. Retrying.";
                        }
                        if (g4.p_2.j0(lowerCase, "udpgw initial check failed", false) || g4.p_2.j0(lowerCase, "udpgw is not reachable", false)) {
                            return "UDPGW unavailable.";
                        }
                        // A message naming both "username" and "password" counts as a login
                        // failure.
                        if (g4.p_2.j0(lowerCase, "auth fail", false) || g4.p_2.j0(lowerCase, "userauth fail", false) || (g4.p_2.j0(lowerCase, "username", false) && g4.p_2.j0(lowerCase, "password", false))) {
                            return "SSH login failed. Check account.";
                        }
                        if (g4.p_2.j0(lowerCase, "ssh port refused", false) || g4.p_2.j0(lowerCase, "connection refused", false)) {
                            return "Server refused connection.";
                        }
                        if (g4.p_2.j0(lowerCase, "software caused connection abort", false)) {
                            return "Connection aborted. Retrying.";
                        }
                        if (g4.p_2.j0(lowerCase, "connection is closed by foreign host", false)) {
                            return "Connection closed by server.";
                        }
                        // This comes after the refused and abort checks, so "ssh port refused:
                        // timeout" still gives "Server refused connection.".
                        if (g4.p_2.j0(lowerCase, "timed out", false) || g4.p_2.j0(lowerCase, "timeout", false)) {
                            return "Connection timed out.";
                        }
                        if (g4.p_2.j0(lowerCase, "classnotfoundexception", false)) {
                            return "Engine component missing.";
                        }
                        // This comes after the specific checks, so "JSchException: Auth fail"
                        // gives the login message rather than this generic one.
                        if (g4.p_2.j0(lowerCase, "jschexception", false) || g4.x_2.i0(lowerCase, "session.connect:", false)) {
                            return "SSH connection failed.";
                        }
                        if (g4.x_2.i0(lowerCase, "xray connection issue", false)) {
                            return "Xray connection issue.";
                        }
                        // The only branch whose result depends on the level: ERROR gives failure
                        // text, and any other level gives warning text.
                        if (g4.x_2.i0(lowerCase, "xray:", false)) {
                            return level == LogLevel.ERROR ? "Xray connection failed." : "Xray engine warning.";
                        }
                        // Any other message is shortened to its first two lines, at most 140 characters.
                        f4.g_2 detailLines = g4.p_2.w0(status);
                        f4.g_2 mappedDetail = new f4.g_2(detailLines, new e3.c_2(17), 1);
                        String detail = f4.k_2.Y(f4.k_2.Z(new f4.f_2(mappedDetail, true, new e3.c_2(18)), 2), " / ");
                        // "..." is appended only when detail is longer than 140 characters.
                        if (detail.length() > 140) {
                            return AppUtilsKt.concat(g4.p_2.O0(g4.p_2.M0(140, detail)).toString(), "...");
                        }
                        return detail;
                    }
                    // Reached only through the "rejected proxy/socks" plus "EOF" case above.
                    return null;
                }
            }
            // Messages matching PingFormats.PATTERN and exit details are shown unchanged.
            return status;
        }
        return null;
    }

    /**
     * Duplicates are judged on the sanitized text. Different raw messages that map to the same
     * label therefore collapse into one.
     */
    public final void log(LogLevel logLevel, String message) {
        String status = sanitizePublicStatus(logLevel, message);
        if (status != null) {
            // The stored entry takes its own timestamp later, so it can differ slightly from
            // lastLoggedAt.
            long currentTimeMillis = System.currentTimeMillis();
            boolean duplicate = true;
            // The same level and message is recorded only once within five seconds.
            synchronized (this.lock) {
                // The window counts from the last recorded entry, not the last attempt. A message
                // repeated every 2 s is recorded at 0, 6, 12 s. At exactly 5000 ms later it is
                // kept again.
                if (this.lastLevel != logLevel || !Intrinsics.areEqual((Object) this.lastMessage, (Object) status) || currentTimeMillis - this.lastLoggedAt >= 5000) {
                    duplicate = false;
                }
                if (!duplicate) {
                    this.lastLevel = logLevel;
                    this.lastMessage = status;
                    this.lastLoggedAt = currentTimeMillis;
                }
            }
            if (!duplicate) {
                TunnelLog tunnelLog = new TunnelLog(System.currentTimeMillis(), logLevel, status);
                m4.q0_2 state = this.entriesState;
                // Each pass rebuilds the list from a fresh g() read and stops only once state.f
                // accepts it, so concurrent appends are retried rather than overwritten.
                while (true) {
                    Object current = state.g();
                    List list = (List) current;
                    Integer limit = this.maxEntries;
                    // Reaching the configured limit clears the list; otherwise only the last 300 entries are kept.
                    Object updated = limit != null && list.size() >= limit.intValue() ? l3.g_2.U(new TunnelLog[]{new TunnelLog(tunnelLog.timeMillis, LogLevel.INFO, AppUtilsKt.surroundNumber(limit.intValue(), "Logs cleared automatically after reaching ", " entries.")), tunnelLog}) : l3.h_2.t0(300, l3.h_2.q0(list, tunnelLog));
                    if (state.f(current, updated)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Null messages are rejected here, before sanitizing.
     */
    public final void logError(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        log(LogLevel.ERROR, str);
    }

    public final void logInfo(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        log(LogLevel.INFO, str);
    }

    public final void logWarning(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        log(LogLevel.WARNING, str);
    }
}
