/*
 * Turns raw tunnel messages into short user-facing status lines and publishes them as a bounded
 * list. log runs each message through sanitizePublicStatus, which redacts it and then maps it to
 * fixed wording, passes it through, shortens it, or drops it by returning null. A surviving line
 * is checked against the last recorded one under lock and, unless it repeats, is appended through
 * a compare-and-set loop. Observers read the list through entries, and maxEntries, when set,
 * clears the list once reached.
 */
package app.tunnel;

import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelStatusLog {
    /**
     * Read-only view of entriesState; each update publishes a new list object rather than changing
     * the current one.
     */
    public final StateFlow<List<TunnelLog>> entries;
    public final MutableStateFlow<List<TunnelLog>> entriesState;
    /**
     * lastLevel, lastMessage and lastLoggedAt describe the most recently recorded entry; log reads
     * and writes them only while holding lock.
     */
    public LogLevel lastLevel;
    public long lastLoggedAt;
    public String lastMessage;
    public final Object lock = new Object();
    /**
     * null means no clearing limit, which leaves only the 300-entry cap. It is volatile so that a
     * value set from another thread is seen by the next log call.
     */
    public volatile Integer maxEntries;

    public TunnelStatusLog() {
        MutableStateFlow<List<TunnelLog>> state = StateFlowKt.MutableStateFlow(CollectionsKt.<TunnelLog>emptyList());
        this.entriesState = state;
        this.entries = FlowKt.asStateFlow(state);
    }

    /**
     * Returns the text to record for a message, or null to record nothing. After redaction and
     * trimming, a fixed chain of checks runs top to bottom and the first match decides, so moving
     * a check changes which wording wins when several could match.
     */
    private final String sanitizePublicStatus(LogLevel level, String message) {
        // Redaction and masking run before any matching, so even the pass-through and shortened
        // results are built from the replaced text.
        String redacted = LogRedaction.REDACT_PATTERN.replace(message, LogRedaction.REDACT);
        String masked = LogRedaction.MASK_PATTERN.replace(redacted, LogRedaction.MASK);
        TunnelMessagePatterns tunnelMessagePatterns = TunnelMessagePatterns.INSTANCE;
        Intrinsics.checkNotNullParameter(masked, "message");
        String status = StringsKt.trim((CharSequence) masked).toString();
        if (!StringsKt.isBlank(status)) {
            if (!PingFormats.PATTERN.matches(status)) {
                if (!StringsKt.startsWith(status, "Exit detail: ", false)) {
                    // Storage lines keep their text, cut to 600 characters. These prefix checks
                    // are case-sensitive, unlike most of the checks below.
                    if (StringsKt.startsWith(status, "Secure storage ", false) || StringsKt.startsWith(status, "Storage detail: ", false)) {
                        return StringsKt.take(status, 600);
                    }
                    // Host key and fingerprint lines are dropped, whatever their case.
                    if (StringsKt.startsWith(status, "Host key:", true) || StringsKt.startsWith(status, "Fingerprint:", true) || StringsKt.startsWith(status, "Finger print:", true)) {
                        return null;
                    }
                    // A message is dropped, through the return null further down, when it contains
                    // both rejected proxy/socks and EOF in any case; either one alone lets it
                    // continue.
                    if (!StringsKt.contains(status, "rejected proxy/socks", true) || !StringsKt.contains(status, "EOF", true)) {
                        // find is used, but the pattern is anchored at both ends, so the message
                        // has to start with the server-message prefix; group 1 is everything after
                        // it.
                        MatchResult serverMatch = TunnelMessagePatterns.CASE_INSENSITIVE_PATTERN.find(status, 0);
                        String serverMessage;
                        if (serverMatch != null) {
                            String group = CollectionsKt.getOrNull(serverMatch.getGroupValues(), 1);
                            if (group != null) {
                                String serverText = StringsKt.trim((CharSequence) group).toString();
                                if (serverText != null) {
                                    // A prefix with an empty body still yields the bare Server
                                    // Message: header rather than falling through.
                                    if (StringsKt.isBlank(serverText)) {
                                        serverMessage = "Server Message:";
                                    } else {
                                        // br tags become line breaks, and each line is trimmed.
                                        // Visually blank lines are removed, and the first 80
                                        // remaining lines are joined with newlines. The result is
                                        // cut to 8000 characters and its trailing whitespace
                                        // trimmed. For a body of a<br> <br>b, the lines are a, an
                                        // empty line and b, giving the header followed by a and b
                                        // on two lines.
                                        Sequence<String> lines = StringsKt.lineSequence(TunnelMessagePatterns.BR_TAG_PATTERN.replace(serverText, "\n"));
                                        Sequence<String> mappedLines = SequencesKt.map(lines, line -> StringsKt.trim((CharSequence) line).toString());
                                        // Keep at most the last 80 non-blank lines and 8000 characters.
                                        serverMessage = "Server Message:\n" + StringsKt.trimEnd((CharSequence) StringsKt.take(
                                                CollectionsKt.joinToString(CollectionsKt.take(SequencesKt.toList(SequencesKt.filterNot(mappedLines, tunnelMessagePatterns::isVisuallyBlank)), 80), "\n", "",
                                                        "", -1, "...", null), 8000)).toString();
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
                        // From here each known message maps to fixed wording; these prefix checks
                        // ignore case.
                        if (StringsKt.startsWith(status, "ssh server version:", true)) {
                            return "SSH server ready.";
                        }
                        // Exact match ignoring case, so a longer line that starts with ssh
                        // connected. falls through.
                        if (status.equalsIgnoreCase("ssh connected.")) {
                            return "SSH connected.";
                        }
                        if (StringsKt.startsWith(status, "1FTunnel Connected", true)) {
                            return "Connected.";
                        }
                        if (StringsKt.startsWith(status, "UDPGW ready", true)) {
                            return "UDPGW ready.";
                        }
                        if (StringsKt.startsWith(status, "UDPGW active", true)) {
                            return "UDPGW active.";
                        }
                        if (StringsKt.startsWith(status, "Stopping tunnel.", true)) {
                            return "Stopping.";
                        }
                        if (StringsKt.startsWith(status, "Status disconnected", true)) {
                            return "Disconnected.";
                        }
                        // Group 1 is the protocol word, uppercased with Locale.US so the device
                        // locale cannot alter the letters; Connecting ssh to server gives
                        // Connecting SSH.
                        MatchResult connectingMatch = TunnelMessagePatterns.CONNECTING_PATTERN.matchEntire(status);
                        if (connectingMatch != null) {
                            String protocol = connectingMatch.getGroupValues().get(1);
                            Locale locale = Locale.US;
                            Intrinsics.checkNotNullExpressionValue(locale, "US");
                            String upperCase = protocol.toUpperCase(locale);
                            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                            return "Connecting " + upperCase + ".";
                        }
                        // Reconnect attempt 3 in 10 seconds. becomes Retry 3 in 10s. The final
                        // period is optional in the pattern.
                        MatchResult retryMatch = TunnelMessagePatterns.RECONNECT_ATTEMPT_PATTERN.matchEntire(status);
                        if (retryMatch != null) {
                            Object attempt = retryMatch.getGroupValues().get(1);
                            Object delay = retryMatch.getGroupValues().get(2);
                            return "Retry " + attempt + " in " + delay + "s.";
                        }
                        // Checked before RECONNECT_AUTO_PATTERN, which would also match these
                        // lines. Connection failed. Reconnect automatically in 5 seconds becomes
                        // Connection failed. Retry in 5s.
                        MatchResult failedMatch = TunnelMessagePatterns.CONNECTION_FAILED_PATTERN.matchEntire(status);
                        if (failedMatch != null) {
                            return "Connection failed. Retry in " + failedMatch.getGroupValues().get(1) + "s.";
                        }
                        // Any other line ending in that phrase, whatever precedes it, keeps only
                        // its seconds value.
                        MatchResult reconnectMatch = TunnelMessagePatterns.RECONNECT_AUTO_PATTERN.matchEntire(status);
                        if (reconnectMatch != null) {
                            return "Reconnect in " + reconnectMatch.getGroupValues().get(1) + "s.";
                        }
                        Locale locale2 = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(locale2, "US");
                        // The remaining checks compare against lowercase literals, so they ignore
                        // case; Locale.US keeps the conversion independent of the device language.
                        String lowerCase = status.toLowerCase(locale2);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        if (lowerCase.equals("vpn socket protector ready.")) {
                            return "VPN ready.";
                        }
                        // Some routine lines, this one and the socket-protect and handshake-start
                        // lines below, are recorded as nothing.
                        if (lowerCase.equals("tun interface closed.")) {
                            return null;
                        }
                        if (lowerCase.equals("tun-to-socks stopped.")) {
                            return "VPN route stopped.";
                        }
                        if (StringsKt.startsWith(lowerCase, "tun-to-socks active", false)) {
                            return "VPN route active.";
                        }
                        if (StringsKt.startsWith(lowerCase, "tun interface created", false)) {
                            return "VPN route ready.";
                        }
                        if (lowerCase.equals("connecting ssh") || lowerCase.equals("connecting ssh.") || lowerCase.equals("ssh connecting.")) {
                            return "Connecting SSH.";
                        }
                        if (lowerCase.equals("ssh authenticate with password.")) {
                            return "Authenticating.";
                        }
                        if (StringsKt.startsWith(lowerCase, "payload sent ", false)) {
                            return "Payload sent.";
                        }
                        if (StringsKt.startsWith(lowerCase, "socket protect applied", false) || lowerCase.equals("tls/sni handshake start.")) {
                            return null;
                        }
                        if (lowerCase.equals("tls/sni handshake success.")) {
                            return "SSL/SNI ready.";
                        }
                        if (StringsKt.startsWith(lowerCase, "ssh forward successfully", false)) {
                            return "SSH forwarding ready.";
                        }
                        if (StringsKt.startsWith(lowerCase, "engine active:", false)) {
                            return "Engine active.";
                        }
                        if (StringsKt.startsWith(lowerCase, "xray starting", false)) {
                            return "Starting Xray.";
                        }
                        if (lowerCase.equals("xray process started.")) {
                            return "Xray core started.";
                        }
                        if (lowerCase.equals("xray local proxy ready.")) {
                            return "Xray local route ready.";
                        }
                        if (StringsKt.startsWith(lowerCase, "xray local proxy is taking longer", false)) {
                            return "Xray startup is taking longer than expected.";
                        }
                        if (lowerCase.equals("xray route check started.")) {
                            return "Checking Xray route.";
                        }
                        if (lowerCase.equals("xray connected.")) {
                            return "Xray ready.";
                        }
                        if (StringsKt.startsWith(lowerCase, "xray tls check unreachable", false)) {
                            return "TLS check could not reach server. Continuing with Xray.";
                        }
                        if (StringsKt.startsWith(lowerCase, "xray route check pending", false)) {
                            return "Xray route check pending.";
                        }
                        // Checks that use contains from here on match the phrase anywhere in the
                        // message, so their order settles overlaps.
                        if (StringsKt.contains(lowerCase, "stalled/no-internet connection detected", false)) {
                            return "Internet paused. Reconnecting.";
                        }
                        // Needs physical network together with either not available or was lost.
                        if (StringsKt.contains(lowerCase, "physical network", false) && (StringsKt.contains(lowerCase, "not available", false) || StringsKt.contains(lowerCase, "was lost", false))) {
                            return "Network unavailable. Waiting.";
                        }
                        if (StringsKt.startsWith(lowerCase, "network active", false)) {
                            return "Network active. Reconnecting.";
                        }
                        if (lowerCase.equals("reconnecting now.")) {
                            return "Reconnecting now.";
                        }
                        if (StringsKt.startsWith(lowerCase, "connection failed. preparing", false)) {
                            return "Connection failed. Retrying.";
                        }
                        if (StringsKt.contains(lowerCase, "udpgw initial check failed", false) || StringsKt.contains(lowerCase, "udpgw is not reachable", false)) {
                            return "UDPGW unavailable.";
                        }
                        // Any message mentioning both username and password counts as a login
                        // failure. Because this check comes before the timeout check, a line
                        // containing both auth fail and timeout reads as a login failure.
                        if (StringsKt.contains(lowerCase, "auth fail", false) || StringsKt.contains(lowerCase, "userauth fail", false) || (StringsKt.contains(lowerCase, "username", false) && StringsKt.contains(lowerCase, "password", false))) {
                            return "SSH login failed. Check account.";
                        }
                        if (StringsKt.contains(lowerCase, "ssh port refused", false) || StringsKt.contains(lowerCase, "connection refused", false)) {
                            return "Server refused connection.";
                        }
                        if (StringsKt.contains(lowerCase, "software caused connection abort", false)) {
                            return "Connection aborted. Retrying.";
                        }
                        if (StringsKt.contains(lowerCase, "connection is closed by foreign host", false)) {
                            return "Connection closed by server.";
                        }
                        // Reached only when none of the refused, abort or closed-by-host phrases
                        // matched.
                        if (StringsKt.contains(lowerCase, "timed out", false) || StringsKt.contains(lowerCase, "timeout", false)) {
                            return "Connection timed out.";
                        }
                        if (StringsKt.contains(lowerCase, "classnotfoundexception", false)) {
                            return "Engine component missing.";
                        }
                        if (StringsKt.contains(lowerCase, "jschexception", false) || StringsKt.startsWith(lowerCase, "session.connect:", false)) {
                            return "SSH connection failed.";
                        }
                        if (StringsKt.startsWith(lowerCase, "xray connection issue", false)) {
                            return "Xray connection issue.";
                        }
                        // The level decides the wording: ERROR gives the failure text, and any
                        // other level gives the warning text.
                        if (StringsKt.startsWith(lowerCase, "xray:", false)) {
                            return level == LogLevel.ERROR ? "Xray connection failed." : "Xray engine warning.";
                        }
                        // Any other message is shortened to its first two lines, at most 140 characters.
                        Sequence<String> detailLines = StringsKt.lineSequence(status);
                        Sequence<String> mappedDetail = SequencesKt.map(detailLines, line -> StringsKt.trim((CharSequence) line).toString());
                        // Keeps at most two non-blank trimmed lines and joins them with a slash;
                        // Error A, an empty line, then detail B gives Error A / detail B.
                        String detail = SequencesKt.joinToString(SequencesKt.take(SequencesKt.filter(mappedDetail, line -> !StringsKt.isBlank(line)), 2), " / ", "", "", -1, "...", null);
                        // Longer results are cut to 140 characters, trailing spaces are removed
                        // and ... is appended, so up to 143 characters are returned.
                        if (detail.length() > 140) {
                            return StringsKt.trimEnd((CharSequence) StringsKt.take(detail, 140)).toString() + "...";
                        }
                        return detail;
                    }
                    return null;
                }
            }
            // Messages matching PingFormats.PATTERN and exit details are shown unchanged.
            return status;
        }
        // Text that is blank after trimming records nothing.
        return null;
    }

    /**
     * Records one sanitized entry unless it is dropped or repeats the last one. lock guards the
     * repeat check, and compareAndSet guards the list update.
     */
    public final void log(LogLevel logLevel, String message) {
        String status = sanitizePublicStatus(logLevel, message);
        if (status != null) {
            // The time is taken before locking, and the repeat window is measured from it.
            long currentTimeMillis = System.currentTimeMillis();
            boolean duplicate = true;
            // The same level and message is recorded only once within five seconds.
            synchronized (this.lock) {
                // The comparison is on the sanitized text, so different raw messages that map to
                // the same wording, such as two different timeouts, count as repeats. Suppressed
                // repeats do not refresh lastLoggedAt, so a line sent at 0, 2, 4 and 6 seconds is
                // recorded at 0 and 6.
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
                // The entry gets a fresh timestamp, which can differ slightly from the one used
                // for the repeat check.
                TunnelLog tunnelLog = new TunnelLog(System.currentTimeMillis(), logLevel, status);
                MutableStateFlow<List<TunnelLog>> state = this.entriesState;
                // Reads the list, builds the next one, and starts again from the read if another
                // thread replaced the list in between.
                while (true) {
                    List<TunnelLog> current = state.getValue();
                    List<TunnelLog> list = current;
                    Integer limit = this.maxEntries;
                    // Reaching the configured limit clears the list; otherwise only the last 300 entries are kept.
                    List<TunnelLog> updated = limit != null && list.size() >= limit.intValue() ? ArraysKt.asList(new TunnelLog[]{new TunnelLog(tunnelLog.timeMillis, LogLevel.INFO, "Logs cleared automatically after reaching " + limit.intValue() + " entries."), tunnelLog}) : CollectionsKt.takeLast(CollectionsKt.plus(list, tunnelLog), 300);
                    if (state.compareAndSet(current, updated)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * logError, logInfo and logWarning fix the level and reject a null message before calling log.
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

    /**
     * The stores' log sink (AppPaths and SecureStore, through ConfigLambda kinds 5 and 6): their
     * lines report storage failures and resets, so they are logged as warnings.
     */
    public final void append(String message) {
        logWarning(message);
    }
}
