package app.tunnel;

import android.content.Context;

import com.braroro.app.R;

import app.collections.MapUtils;
import app.text.MatchGroups;
import app.text.PatternMatch;
import app.text.TextPattern;
import app.util.HostPort;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Turns the English lines the tunnel logs into localized text. Exact lines are looked up first,
 * then the patterns below are tried in order. A line that matches nothing is returned unchanged.
 */
public abstract class LogMessages {
    /**
     * Every pattern is anchored with ^ and $, so it only matches a whole line, including its final
     * period. Here group 1 allows only letters, digits, '_' and '-'. For example, "Connecting
     * ssh-1." gives "ssh-1", while "Connecting my server." matches nothing.
     */
    public static final TextPattern connectingPattern = new TextPattern("^Connecting\\s+([A-Za-z0-9_-]+)\\.$");

    /**
     * "Retry 3 in 5s." gives group 1 = "3" and group 2 = "5". Both are passed to the format as
     * strings, in that order.
     */
    public static final TextPattern retryPattern = new TextPattern("^Retry\\s+(\\d+)\\s+in\\s+(\\d+)s\\.$");

    /**
     * This is a different line from the exact entry "Connection failed. Retrying.", which is found
     * in the map before any pattern runs.
     */
    public static final TextPattern connectionFailedRetryPattern = new TextPattern("^Connection failed\\. Retry in\\s+(\\d+)s\\.$");

    public static final TextPattern reconnectInPattern = new TextPattern("^Reconnect in\\s+(\\d+)s\\.$");

    /**
     * The first group is greedy, so the split happens at the last " and ". For example,
     * "Connecting Load Balance legs A and B and C." gives "A and B" and "C".
     */
    public static final TextPattern lbLegsConnectingPattern = new TextPattern("^Connecting Load Balance legs (.+) and (.+)\\.$");

    public static final TextPattern lbLegDownPattern = new TextPattern("^Load Balance (.+) is down, reconnecting\\.\\.\\.$");

    public static final TextPattern lbLegReconnectedPattern = new TextPattern("^Load Balance (.+) reconnected\\.$");

    /**
     * "Load Balance X is unreachable. Retrying in 10s." gives "X" and "10".
     */
    public static final TextPattern lbLegRetryPattern = new TextPattern("^Load Balance (.+) is unreachable\\. Retrying in (\\d+)s\\.$");

    public static final TextPattern shareCapacityPattern = new TextPattern("^Sharing capacity: (\\d+) connections, (\\d+) per device\\.$");

    public static final TextPattern pingTimedOutPattern = new TextPattern("^Ping (.+) \\((.+)\\): Request timed out\\.$");

    public static final TextPattern pingUnsupportedPattern = new TextPattern("^Ping (.+) \\((.+)\\): Not supported on this device\\.$");

    public static final TextPattern autoClearedPattern = new TextPattern("^Logs cleared automatically after reaching (\\d+) entries\\.$");

    /**
     * Keys must equal the logged text character for character, including case and the trailing
     * period. Otherwise the line falls through to the patterns and may come back untranslated.
     */
    public static final LinkedHashMap<String, Integer> messages;

    static {
        // Loaded here but not used.
        BuildExportCoroutine crashReason = BuildExportCoroutine.CRASH;
        // Each pair links a logged English line to the string resource that replaces it. Editing
        // the English here without editing the code that logs it breaks the match.
        HostPort[] pairs = new HostPort[]{
                new HostPort("Starting SlowDNS transport.", Integer.valueOf(R.string.log_slowdns_start)),
                new HostPort("SlowDNS transport connected.", Integer.valueOf(R.string.log_slowdns_connected)),
                new HostPort("SlowDNS selected NULL.", Integer.valueOf(R.string.log_slowdns_selected_null)),
                new HostPort("SlowDNS selected TXT.", Integer.valueOf(R.string.log_slowdns_selected_txt)),
                new HostPort("SlowDNS NULL failed; trying TXT.", Integer.valueOf(R.string.log_slowdns_fallback_txt)),
                new HostPort("SlowDNS TXT failed; trying NULL.", Integer.valueOf(R.string.log_slowdns_fallback_null)),
                new HostPort("SlowDNS got no answer through this resolver. This network may block it: try the server's DNS IP, tls:// (DoT) or https:// (DoH).", Integer.valueOf(R.string.log_slowdns_resolver_blocked)),
                new HostPort("SlowDNS connection was cancelled.", Integer.valueOf(R.string.log_slowdns_cancelled)),
                new HostPort("App storage was damaged and has been reset. Saved configs and settings were lost.", Integer.valueOf(R.string.log_storage_reset)),
                new HostPort("App storage could not be read. Retrying.", Integer.valueOf(R.string.log_storage_unreadable)),
                new HostPort("SlowDNS connection failed. Check resolver, type, nameserver and public key.", Integer.valueOf(R.string.log_slowdns_failed)),
                new HostPort("SlowDNS connection failed. The server may not support SlowDNS Xray, the Xray route may be off, or the resolver is blocked.", Integer.valueOf(R.string.log_slowdns_xray_failed)),
                new HostPort("SlowDNS for Xray requires WebSocket without TLS.", Integer.valueOf(R.string.slowdns_xray_requires_ws)),
                new HostPort("SlowDNS for Xray does not support REALITY or flow.", Integer.valueOf(R.string.slowdns_xray_no_reality)),
                new HostPort("SlowDNS for Xray does not support Onering.", Integer.valueOf(R.string.slowdns_xray_no_onering)),
                new HostPort("SlowDNS link needs both slowdns and slowdnskey.", Integer.valueOf(R.string.slowdns_link_incomplete)),
                new HostPort("SlowDNS link has an invalid nameserver domain.", Integer.valueOf(R.string.slowdns_link_bad_nameserver)),
                new HostPort("SlowDNS link has an invalid public key.", Integer.valueOf(R.string.slowdns_link_bad_public_key)),
                new HostPort("SSH server ready.", Integer.valueOf(R.string.log_ssh_server_ready)),
                new HostPort("SSH connected.", Integer.valueOf(R.string.log_ssh_connected)),
                new HostPort("Connected.", Integer.valueOf(R.string.log_connected)),
                new HostPort("UDPGW ready.", Integer.valueOf(R.string.log_udpgw_ready)),
                new HostPort("UDPGW active.", Integer.valueOf(R.string.log_udpgw_active)),
                new HostPort("Stopping.", Integer.valueOf(R.string.log_stopping)),
                new HostPort("Disconnected.", Integer.valueOf(R.string.log_disconnected)),
                new HostPort("VPN ready.", Integer.valueOf(R.string.log_vpn_ready)),
                new HostPort("VPN route stopped.", Integer.valueOf(R.string.log_vpn_route_stopped)),
                new HostPort("VPN route active.", Integer.valueOf(R.string.log_vpn_route_active)),
                new HostPort("VPN route ready.", Integer.valueOf(R.string.log_vpn_route_ready)),
                new HostPort("VPN held while reconnecting.", Integer.valueOf(R.string.log_vpn_held)),
                new HostPort("App closed unexpectedly last time: the app crashed.", Integer.valueOf(R.string.log_exit_crash)),
                new HostPort("App closed unexpectedly last time: a native component crashed.", Integer.valueOf(R.string.log_exit_native_crash)),
                new HostPort("App closed unexpectedly last time: the app stopped responding.", Integer.valueOf(R.string.log_exit_anr)),
                new HostPort("App closed unexpectedly last time: the phone ran low on memory.", Integer.valueOf(R.string.log_exit_low_memory)),
                new HostPort("App closed unexpectedly last time: Android stopped it for heavy CPU or memory use.", Integer.valueOf(R.string.log_exit_excessive_resource)),
                new HostPort("App closed unexpectedly last time: it was force-stopped by the user, a cleaner app or the battery manager.", Integer.valueOf(R.string.log_exit_force_stopped)),
                new HostPort("App closed unexpectedly last time: Android or the phone's battery manager closed it.", Integer.valueOf(R.string.log_exit_killed)),
                new HostPort("App closed unexpectedly last time: this Android version does not report why.", Integer.valueOf(R.string.log_exit_unreported)),
                new HostPort("VPN could not be held while reconnecting.", Integer.valueOf(R.string.log_vpn_hold_failed)),
                new HostPort("Authenticating.", Integer.valueOf(R.string.log_authenticating)),
                new HostPort("Payload sent.", Integer.valueOf(R.string.log_payload_sent)),
                new HostPort("SSL/SNI ready.", Integer.valueOf(R.string.log_ssl_sni_ready)),
                new HostPort("SSH forwarding ready.", Integer.valueOf(R.string.log_ssh_forwarding_ready)),
                new HostPort("Engine active.", Integer.valueOf(R.string.log_engine_active)),
                new HostPort("Starting Xray.", Integer.valueOf(R.string.log_starting_xray)),
                new HostPort("Xray core started.", Integer.valueOf(R.string.log_xray_core_started)),
                new HostPort("Xray local route ready.", Integer.valueOf(R.string.log_xray_local_route_ready)),
                new HostPort("Xray startup is taking longer than expected.", Integer.valueOf(R.string.log_xray_startup_slow)),
                new HostPort("Checking Xray route.", Integer.valueOf(R.string.log_checking_xray_route)),
                new HostPort("Xray ready.", Integer.valueOf(R.string.log_xray_ready)),
                new HostPort("TLS check could not reach server. Continuing with Xray.", Integer.valueOf(R.string.log_xray_tls_check_unreachable)),
                new HostPort("Xray route check pending.", Integer.valueOf(R.string.log_xray_route_check_pending)),
                new HostPort("Internet paused. Reconnecting.", Integer.valueOf(R.string.log_internet_paused)),
                new HostPort("Network unavailable. Waiting.", Integer.valueOf(R.string.log_network_unavailable_waiting)),
                new HostPort("Network active. Reconnecting.", Integer.valueOf(R.string.log_network_active_reconnecting)),
                new HostPort("Reconnecting now.", Integer.valueOf(R.string.log_reconnecting_now)),
                new HostPort("Load Balance connected.", Integer.valueOf(R.string.log_lb_connected)),
                new HostPort("Mobile data looks stuck (DNS is not answering). Turn Airplane Mode on for a few seconds, turn it off, then reconnect.", Integer.valueOf(R.string.log_airplane_mode_hint)),
                new HostPort("Private DNS is unreachable on this network, so Android keeps resetting mobile data. Set Private DNS to Off or Automatic.", Integer.valueOf(R.string.log_private_dns_unreachable_hint)),
                new HostPort("Connection failed. Retrying.", Integer.valueOf(R.string.log_connection_failed_retrying)),
                new HostPort("UDPGW unavailable.", Integer.valueOf(R.string.log_udpgw_unavailable)),
                new HostPort("SSH login failed. Check account.", Integer.valueOf(R.string.log_ssh_login_failed)),
                new HostPort("Server refused connection.", Integer.valueOf(R.string.log_server_refused_connection)),
                new HostPort("Connection aborted. Retrying.", Integer.valueOf(R.string.log_connection_aborted_retrying)),
                new HostPort("Connection closed by server.", Integer.valueOf(R.string.log_connection_closed_by_server)),
                new HostPort("Connection timed out.", Integer.valueOf(R.string.log_connection_timed_out)),
                new HostPort("Engine component missing.", Integer.valueOf(R.string.log_engine_component_missing)),
                new HostPort("SSH connection failed.", Integer.valueOf(R.string.log_ssh_connection_failed)),
                new HostPort("Xray connection issue.", Integer.valueOf(R.string.log_xray_connection_issue)),
                new HostPort("Xray connection failed.", Integer.valueOf(R.string.log_xray_connection_failed)),
                new HostPort("Xray engine warning.", Integer.valueOf(R.string.log_xray_engine_warning))};
        // 71 is the number of pairs above, used to size the map. Keep it in step when pairs are
        // added; a wrong count costs only a resize, not a wrong lookup.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>(MapUtils.mapCapacity(71));
        MapUtils.putAll(map, pairs);
        messages = map;
    }

    /**
     * A null message throws at once. The context supplies the localized strings, so the result
     * follows the context's locale. The exact map always wins over the patterns. Among the
     * patterns, the first match returns.
     */
    public static String translate(Context context, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Integer exactId = messages.get(message);
        if (exactId != null) {
            String str = context.getString(exactId.intValue());
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch connectingMatch = connectingPattern.match(message);
        if (connectingMatch != null) {
            // The string resource must take one argument: the name captured by the pattern.
            String str = context.getString(R.string.log_connecting_format, ((MatchGroups) connectingMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch retryMatch = retryPattern.match(message);
        if (retryMatch != null) {
            // The string resource must take two arguments: the retry count, then the seconds.
            String str = context.getString(R.string.log_retry_format, ((MatchGroups) retryMatch.groupValues()).get(1), ((MatchGroups) retryMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch failedRetryMatch = connectionFailedRetryPattern.match(message);
        if (failedRetryMatch != null) {
            String str = context.getString(R.string.log_connection_failed_retry_format, ((MatchGroups) failedRetryMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch reconnectMatch = reconnectInPattern.match(message);
        if (reconnectMatch != null) {
            String str = context.getString(R.string.log_reconnect_in_format, ((MatchGroups) reconnectMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch legsMatch = lbLegsConnectingPattern.match(message);
        if (legsMatch != null) {
            // Both leg names are passed in logged order. With the greedy split, any extra " and "
            // stays in the first name.
            String str = context.getString(R.string.log_lb_legs_connecting_format, ((MatchGroups) legsMatch.groupValues()).get(1), ((MatchGroups) legsMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch legDownMatch = lbLegDownPattern.match(message);
        if (legDownMatch != null) {
            String str = context.getString(R.string.log_lb_leg_down_format, ((MatchGroups) legDownMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch legReconnectedMatch = lbLegReconnectedPattern.match(message);
        if (legReconnectedMatch != null) {
            String str = context.getString(R.string.log_lb_leg_reconnected_format, ((MatchGroups) legReconnectedMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch legRetryMatch = lbLegRetryPattern.match(message);
        if (legRetryMatch != null) {
            String str = context.getString(R.string.log_lb_leg_retry_format, ((MatchGroups) legRetryMatch.groupValues()).get(1), ((MatchGroups) legRetryMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch capacityMatch = shareCapacityPattern.match(message);
        if (capacityMatch != null) {
            // The connection count comes first, then the per-device count.
            String str = context.getString(R.string.log_share_capacity_format, ((MatchGroups) capacityMatch.groupValues()).get(1), ((MatchGroups) capacityMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch pingTimeoutMatch = pingTimedOutPattern.match(message);
        if (pingTimeoutMatch != null) {
            String str = context.getString(R.string.log_ping_timed_out_format, ((MatchGroups) pingTimeoutMatch.groupValues()).get(1), ((MatchGroups) pingTimeoutMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch pingUnsupportedMatch = pingUnsupportedPattern.match(message);
        if (pingUnsupportedMatch != null) {
            String str = context.getString(R.string.log_ping_unsupported_format, ((MatchGroups) pingUnsupportedMatch.groupValues()).get(1), ((MatchGroups) pingUnsupportedMatch.groupValues()).get(2));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        PatternMatch autoClearedMatch = autoClearedPattern.match(message);
        if (autoClearedMatch != null) {
            String str = context.getString(R.string.log_auto_cleared_format, ((MatchGroups) autoClearedMatch.groupValues()).get(1));
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            return str;
        }
        // Lines with no entry and no pattern, such as new or dynamic messages, are shown exactly
        // as logged.
        return message;
    }
}
