/*
 * Turns English engine log lines into localized Android strings. A static table maps fixed
 * messages to string resource ids, and a set of anchored regexes recognize messages carrying names
 * or numbers, whose captured groups become format arguments. translate tries the exact table
 * first, then each pattern in a fixed order, and returns the original text when nothing matches.
 * All state is static and built once when the class initializes.
 */
package app.tunnel;

import android.content.Context;

import com.braroro.app.R;

import kotlin.collections.MapsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.Pair;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public abstract class LogMessages {
    /**
     * Matches text like "Connecting ssh-1." and captures the token; the token allows only letters,
     * digits, underscore and hyphen, so a name containing a space or dot does not match.
     */
    public static final Regex connectingPattern = new Regex("^Connecting\\s+([A-Za-z0-9_-]+)\\.$");

    /**
     * Captures two integers, e.g. "Retry 3 in 10s." yields "3" and "10".
     */
    public static final Regex retryPattern = new Regex("^Retry\\s+(\\d+)\\s+in\\s+(\\d+)s\\.$");

    /**
     * Requires the exact "Connection failed. Retry in Ns." form; the plain "Connection failed.
     * Retrying." line is handled by the exact table instead.
     */
    public static final Regex connectionFailedRetryPattern = new Regex("^Connection failed\\. Retry in\\s+(\\d+)s\\.$");

    /**
     * Captures the seconds from "Reconnect in Ns.".
     */
    public static final Regex reconnectInPattern = new Regex("^Reconnect in\\s+(\\d+)s\\.$");

    /**
     * Both groups are greedy, so "Connecting Load Balance legs a and b and c." gives "a and b" and
     * "c": the first group backs off only to the last " and ".
     */
    public static final Regex lbLegsConnectingPattern = new Regex("^Connecting Load Balance legs (.+) and (.+)\\.$");

    /**
     * The three trailing dots are escaped, so exactly three literal dots must end the line.
     */
    public static final Regex lbLegDownPattern = new Regex("^Load Balance (.+) is down, reconnecting\\.\\.\\.$");

    /**
     * Captures the leg name before the fixed " reconnected." suffix.
     */
    public static final Regex lbLegReconnectedPattern = new Regex("^Load Balance (.+) reconnected\\.$");

    /**
     * Captures leg name and seconds, e.g. "Load Balance B is unreachable. Retrying in 5s." yields
     * "B" and "5".
     */
    public static final Regex lbLegRetryPattern = new Regex("^Load Balance (.+) is unreachable\\. Retrying in (\\d+)s\\.$");

    /**
     * Captures the total connection count and the per-device count as digit strings.
     */
    public static final Regex shareCapacityPattern = new Regex("^Sharing capacity: (\\d+) connections, (\\d+) per device\\.$");

    /**
     * The greedy first group splits at the last " (" that still lets the suffix match, so "Ping a
     * (b) (c): Request timed out." yields "a (b)" and "c".
     */
    public static final Regex pingTimedOutPattern = new Regex("^Ping (.+) \\((.+)\\): Request timed out\\.$");

    /**
     * Same shape as the timeout pattern but with a different fixed suffix, so a single line
     * matches at most one of the two.
     */
    public static final Regex pingUnsupportedPattern = new Regex("^Ping (.+) \\((.+)\\): Not supported on this device\\.$");

    /**
     * Captures the entry count from the automatic log-clear notice.
     */
    public static final Regex autoClearedPattern = new Regex("^Logs cleared automatically after reaching (\\d+) entries\\.$");

    /**
     * Exact English message to string resource id, iterated in the order the pairs are listed.
     */
    public static final LinkedHashMap<String, Integer> messages;

    static {
        // Loaded here but not used.
        ExitKind crashReason = ExitKind.CRASH;
        // Keys match character for character, including final punctuation and case, so a line that
        // differs by one character misses this table and falls through to the patterns.
        Pair[] pairs = new Pair[]{
                new Pair("Starting SlowDNS transport.", Integer.valueOf(R.string.log_slowdns_start)),
                new Pair("SlowDNS transport connected.", Integer.valueOf(R.string.log_slowdns_connected)),
                new Pair("SlowDNS selected NULL.", Integer.valueOf(R.string.log_slowdns_selected_null)),
                new Pair("SlowDNS selected TXT.", Integer.valueOf(R.string.log_slowdns_selected_txt)),
                new Pair("SlowDNS NULL failed; trying TXT.", Integer.valueOf(R.string.log_slowdns_fallback_txt)),
                new Pair("SlowDNS TXT failed; trying NULL.", Integer.valueOf(R.string.log_slowdns_fallback_null)),
                new Pair("SlowDNS got no answer through this resolver. This network may block it: try the server's DNS IP, tls:// (DoT) or https:// (DoH).", Integer.valueOf(R.string.log_slowdns_resolver_blocked)),
                new Pair("SlowDNS connection was cancelled.", Integer.valueOf(R.string.log_slowdns_cancelled)),
                new Pair("App storage was damaged and has been reset. Saved configs and settings were lost.", Integer.valueOf(R.string.log_storage_reset)),
                new Pair("App storage could not be read. Retrying.", Integer.valueOf(R.string.log_storage_unreadable)),
                new Pair("SlowDNS connection failed. Check resolver, type, nameserver and public key.", Integer.valueOf(R.string.log_slowdns_failed)),
                new Pair("SlowDNS connection failed. The server may not support SlowDNS Xray, the Xray route may be off, or the resolver is blocked.", Integer.valueOf(R.string.log_slowdns_xray_failed)),
                new Pair("SlowDNS for Xray requires WebSocket without TLS.", Integer.valueOf(R.string.slowdns_xray_requires_ws)),
                new Pair("SlowDNS for Xray does not support REALITY or flow.", Integer.valueOf(R.string.slowdns_xray_no_reality)),
                new Pair("SlowDNS for Xray does not support Onering.", Integer.valueOf(R.string.slowdns_xray_no_onering)),
                new Pair("SlowDNS link needs both slowdns and slowdnskey.", Integer.valueOf(R.string.slowdns_link_incomplete)),
                new Pair("SlowDNS link has an invalid nameserver domain.", Integer.valueOf(R.string.slowdns_link_bad_nameserver)),
                new Pair("SlowDNS link has an invalid public key.", Integer.valueOf(R.string.slowdns_link_bad_public_key)),
                new Pair("SSH server ready.", Integer.valueOf(R.string.log_ssh_server_ready)),
                new Pair("SSH connected.", Integer.valueOf(R.string.log_ssh_connected)),
                new Pair("Connected.", Integer.valueOf(R.string.log_connected)),
                new Pair("UDPGW ready.", Integer.valueOf(R.string.log_udpgw_ready)),
                new Pair("UDPGW active.", Integer.valueOf(R.string.log_udpgw_active)),
                new Pair("Stopping.", Integer.valueOf(R.string.log_stopping)),
                new Pair("Disconnected.", Integer.valueOf(R.string.log_disconnected)),
                new Pair("VPN ready.", Integer.valueOf(R.string.log_vpn_ready)),
                new Pair("VPN route stopped.", Integer.valueOf(R.string.log_vpn_route_stopped)),
                new Pair("VPN route active.", Integer.valueOf(R.string.log_vpn_route_active)),
                new Pair("VPN route ready.", Integer.valueOf(R.string.log_vpn_route_ready)),
                new Pair("VPN held while reconnecting.", Integer.valueOf(R.string.log_vpn_held)),
                new Pair("App closed unexpectedly last time: the app crashed.", Integer.valueOf(R.string.log_exit_crash)),
                new Pair("App closed unexpectedly last time: a native component crashed.", Integer.valueOf(R.string.log_exit_native_crash)),
                new Pair("App closed unexpectedly last time: the app stopped responding.", Integer.valueOf(R.string.log_exit_anr)),
                new Pair("App closed unexpectedly last time: the phone ran low on memory.", Integer.valueOf(R.string.log_exit_low_memory)),
                new Pair("App closed unexpectedly last time: Android stopped it for heavy CPU or memory use.", Integer.valueOf(R.string.log_exit_excessive_resource)),
                new Pair("App closed unexpectedly last time: it was force-stopped by the user, a cleaner app or the battery manager.", Integer.valueOf(R.string.log_exit_force_stopped)),
                new Pair("App closed unexpectedly last time: Android or the phone's battery manager closed it.", Integer.valueOf(R.string.log_exit_killed)),
                new Pair("App closed unexpectedly last time: this Android version does not report why.", Integer.valueOf(R.string.log_exit_unreported)),
                new Pair("VPN could not be held while reconnecting.", Integer.valueOf(R.string.log_vpn_hold_failed)),
                new Pair("Authenticating.", Integer.valueOf(R.string.log_authenticating)),
                new Pair("Payload sent.", Integer.valueOf(R.string.log_payload_sent)),
                new Pair("SSL/SNI ready.", Integer.valueOf(R.string.log_ssl_sni_ready)),
                new Pair("SSH forwarding ready.", Integer.valueOf(R.string.log_ssh_forwarding_ready)),
                new Pair("Engine active.", Integer.valueOf(R.string.log_engine_active)),
                new Pair("Starting Xray.", Integer.valueOf(R.string.log_starting_xray)),
                new Pair("Xray core started.", Integer.valueOf(R.string.log_xray_core_started)),
                new Pair("Xray local route ready.", Integer.valueOf(R.string.log_xray_local_route_ready)),
                new Pair("Xray startup is taking longer than expected.", Integer.valueOf(R.string.log_xray_startup_slow)),
                new Pair("Checking Xray route.", Integer.valueOf(R.string.log_checking_xray_route)),
                new Pair("Xray ready.", Integer.valueOf(R.string.log_xray_ready)),
                new Pair("TLS check could not reach server. Continuing with Xray.", Integer.valueOf(R.string.log_xray_tls_check_unreachable)),
                new Pair("Xray route check pending.", Integer.valueOf(R.string.log_xray_route_check_pending)),
                new Pair("Internet paused. Reconnecting.", Integer.valueOf(R.string.log_internet_paused)),
                new Pair("Network unavailable. Waiting.", Integer.valueOf(R.string.log_network_unavailable_waiting)),
                new Pair("Network active. Reconnecting.", Integer.valueOf(R.string.log_network_active_reconnecting)),
                new Pair("Reconnecting now.", Integer.valueOf(R.string.log_reconnecting_now)),
                new Pair("Load Balance connected.", Integer.valueOf(R.string.log_lb_connected)),
                new Pair("Mobile data looks stuck (DNS is not answering). Turn Airplane Mode on for a few seconds, turn it off, then reconnect.", Integer.valueOf(R.string.log_airplane_mode_hint)),
                new Pair("Private DNS is unreachable on this network, so Android keeps resetting mobile data. Set Private DNS to Off or Automatic.", Integer.valueOf(R.string.log_private_dns_unreachable_hint)),
                new Pair("Connection failed. Retrying.", Integer.valueOf(R.string.log_connection_failed_retrying)),
                new Pair("UDPGW unavailable.", Integer.valueOf(R.string.log_udpgw_unavailable)),
                new Pair("SSH login failed. Check account.", Integer.valueOf(R.string.log_ssh_login_failed)),
                new Pair("Server refused connection.", Integer.valueOf(R.string.log_server_refused_connection)),
                new Pair("Connection aborted. Retrying.", Integer.valueOf(R.string.log_connection_aborted_retrying)),
                new Pair("Connection closed by server.", Integer.valueOf(R.string.log_connection_closed_by_server)),
                new Pair("Connection timed out.", Integer.valueOf(R.string.log_connection_timed_out)),
                new Pair("Engine component missing.", Integer.valueOf(R.string.log_engine_component_missing)),
                new Pair("SSH connection failed.", Integer.valueOf(R.string.log_ssh_connection_failed)),
                new Pair("Xray connection issue.", Integer.valueOf(R.string.log_xray_connection_issue)),
                new Pair("Xray connection failed.", Integer.valueOf(R.string.log_xray_connection_failed)),
                new Pair("Xray engine warning.", Integer.valueOf(R.string.log_xray_engine_warning))};
        // mapCapacity scales 71 up for the default load factor, so that many entries fit without
        // the map resizing.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>(MapsKt.mapCapacity(71));
        // Pairs are inserted in array order; a repeated key would keep its first position but take
        // the later resource id.
        MapsKt.putAll(map, pairs);
        // Assigning the static final field inside class initialization makes the filled map
        // visible to every thread that later uses the class.
        messages = map;
    }

    /**
     * Looks up a localized form of message using context's resources, returning either a resource
     * string or message unchanged.
     */
    public static String translate(Context context, String message) {
        // A null message throws here before any lookup; context is only dereferenced once an entry
        // or pattern matches.
        Intrinsics.checkNotNullParameter(message, "message");
        // The exact lookup runs first, so a listed fixed message never reaches the regexes.
        Integer exactId = messages.get(message);
        if (exactId != null) {
            String str = context.getString(exactId.intValue());
            // Guards the platform return value; a null string from getString would throw here
            // rather than be returned.
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        // matchEntire requires the whole message to match, so a known line with extra text before
        // or after it is not recognized.
        MatchResult connectingMatch = connectingPattern.matchEntire(message);
        if (connectingMatch != null) {
            // Group 0 is the whole match, so index 1 is the first capture; the captured text is
            // passed unchanged as the sole format argument.
            String str = context.getString(R.string.log_connecting_format, connectingMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult retryMatch = retryPattern.matchEntire(message);
        if (retryMatch != null) {
            // For "Retry 2 in 30s." the format receives "2" then "30", as first and second
            // arguments.
            String str = context.getString(R.string.log_retry_format, retryMatch.getGroupValues().get(1), retryMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        // Checked after retryPattern, but the two cannot both match because their literal starts
        // differ.
        MatchResult failedRetryMatch = connectionFailedRetryPattern.matchEntire(message);
        if (failedRetryMatch != null) {
            String str = context.getString(R.string.log_connection_failed_retry_format, failedRetryMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult reconnectMatch = reconnectInPattern.matchEntire(message);
        if (reconnectMatch != null) {
            String str = context.getString(R.string.log_reconnect_in_format, reconnectMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult legsMatch = lbLegsConnectingPattern.matchEntire(message);
        if (legsMatch != null) {
            // Both leg names are passed as separate arguments, in the order they appear in the
            // message.
            String str = context.getString(R.string.log_lb_legs_connecting_format, legsMatch.getGroupValues().get(1), legsMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult legDownMatch = lbLegDownPattern.matchEntire(message);
        if (legDownMatch != null) {
            // The leg name is passed as the only argument, whatever characters it contains.
            String str = context.getString(R.string.log_lb_leg_down_format, legDownMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult legReconnectedMatch = lbLegReconnectedPattern.matchEntire(message);
        if (legReconnectedMatch != null) {
            String str = context.getString(R.string.log_lb_leg_reconnected_format, legReconnectedMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult legRetryMatch = lbLegRetryPattern.matchEntire(message);
        if (legRetryMatch != null) {
            // For "Load Balance B is unreachable. Retrying in 5s." the arguments are "B" and "5".
            String str = context.getString(R.string.log_lb_leg_retry_format, legRetryMatch.getGroupValues().get(1), legRetryMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult capacityMatch = shareCapacityPattern.matchEntire(message);
        if (capacityMatch != null) {
            // Counts stay strings, e.g. "12" and "3" for "Sharing capacity: 12 connections, 3 per
            // device.".
            String str = context.getString(R.string.log_share_capacity_format, capacityMatch.getGroupValues().get(1), capacityMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult pingTimeoutMatch = pingTimedOutPattern.matchEntire(message);
        if (pingTimeoutMatch != null) {
            // Host and parenthesized value go in as first and second arguments, split as described
            // for pingTimedOutPattern.
            String str = context.getString(R.string.log_ping_timed_out_format, pingTimeoutMatch.getGroupValues().get(1), pingTimeoutMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult pingUnsupportedMatch = pingUnsupportedPattern.matchEntire(message);
        if (pingUnsupportedMatch != null) {
            // Uses the same two captures as the timeout case, paired with its own format resource.
            String str = context.getString(R.string.log_ping_unsupported_format, pingUnsupportedMatch.getGroupValues().get(1), pingUnsupportedMatch.getGroupValues().get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        MatchResult autoClearedMatch = autoClearedPattern.matchEntire(message);
        if (autoClearedMatch != null) {
            // The entry count is passed as a digit string, e.g. "500" for "Logs cleared
            // automatically after reaching 500 entries.".
            String str = context.getString(R.string.log_auto_cleared_format, autoClearedMatch.getGroupValues().get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        // A message that no table entry or pattern recognizes is returned as received, so the log
        // still shows it in English.
        return message;
    }
}
