/*
 * Decides whether a technical error message may be shown to the user. The message is lower-cased
 * and checked against a fixed list of lower-case phrases, so a message that contains any listed
 * phrase, in any letter case, is withheld.
 */
package app.tunnel;

import java.util.List;
import java.util.Locale;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class ErrorMessageFilter {

    // Phrases that mark a technical message as unfit to show to the user.
    public static final List<String> BLOCKED_PHRASES = ArraysKt.asList(new String[]{
        "failed to load config files",
        "failed to build outbound config",
        "failed to build stream settings",
        "failed to build tls config",
        "invalid config",
        "config tidak valid",
        "config has expired",
        "config checksum does not match",
        "config version is not supported",
        "config version is not supported by this app",
        "unsupported locked config format",
        "wrong password or damaged locked config",
        "binary is not packaged",
        "not packaged for this device abi",
        "full-route vpn is unavailable",
        "tun-to-socks is not available",
        "vpn permission denied",
        "xray data is required",
        "ssh data is required",
        "authentication fail",
        "xray authentication rejected",
        "auth fail",
        "auth cancel",
        "username or password",
        "uuid",
        "password is required",
    });

    public static boolean isSafeForUser(String technicalMessage) {
        // Locale.ROOT keeps lower-casing the same on every device locale, so "INVALID CONFIG"
        // still matches "invalid config". A null message throws here.
        String normalized = technicalMessage.toLowerCase(Locale.ROOT);
        List<String> phrases = BLOCKED_PHRASES;
        if (phrases != null && !phrases.isEmpty()) {
            for (String phrase : phrases) {
                // Plain substring matching: a message such as "missing uuid field" is blocked
                // because it contains "uuid". The first hit returns false, and no hit returns
                // true.
                if (StringsKt.contains(normalized, phrase, false)) {
                    return false;
                }
            }
        }
        return true;
    }
}
