/*
 * Holds the compiled regular expressions that TunnelStatusLog uses to recognise and rewrite tunnel
 * status lines, plus a test for visually empty lines.
 */
package app.tunnel;

import java.util.Set;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class TunnelMessagePatterns {
    public static final Regex CASE_INSENSITIVE_PATTERN;
    public static final Regex CONNECTING_PATTERN;
    public static final Regex CONNECTION_FAILED_PATTERN;
    public static final Regex RECONNECT_AUTO_PATTERN;
    public static final Regex RECONNECT_ATTEMPT_PATTERN;
    public static final TunnelMessagePatterns INSTANCE = new TunnelMessagePatterns();
    /**
     * Matches br tags with optional spaces and slash, such as <br> or < br />. It matches lower
     * case only, because no ignore-case option is set.
     */
    public static final Regex BR_TAG_PATTERN = new Regex("<\\s*br\\s*/?\\s*>");
    public static final Regex INVISIBLE_CHARS_PATTERN = new Regex("[\\u00A0\\u200B\\u200C\\u200D\\uFEFF\\uFE0E\\uFE0F]");

    static {
        CONNECTING_PATTERN = new Regex("^Connecting\\s+([A-Za-z0-9_-]+)\\s+to\\s+.+$");
        RECONNECT_ATTEMPT_PATTERN = new Regex("^Reconnect attempt\\s+(\\d+)\\s+in\\s+(\\d+)\\s+seconds\\.?$");
        // A narrower form of RECONNECT_AUTO_PATTERN, whose leading .* would also accept these
        // lines, so callers try this one first.
        CONNECTION_FAILED_PATTERN = new Regex("^Connection failed\\.\\s+Reconnect automatically in\\s+(\\d+)\\s+seconds\\.?$");
        RECONNECT_AUTO_PATTERN = new Regex("^.*Reconnect automatically in\\s+(\\d+)\\s+seconds\\.?$");
        Set<RegexOption> options = SetsKt.setOf(new RegexOption[]{RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL});
        // Ignore-case lets any capitalisation of the prefix match, and DOT_MATCHES_ALL lets group
        // 1 take the rest of the text across line breaks.
        CASE_INSENSITIVE_PATTERN = new Regex("^Server message:\\s*(.*)$", options);
    }

    /**
     * True when the line holds nothing but whitespace and the invisible characters above.
     */
    public final boolean isVisuallyBlank(String line) {
        return StringsKt.isBlank(INVISIBLE_CHARS_PATTERN.replace(line, ""));
    }
}
