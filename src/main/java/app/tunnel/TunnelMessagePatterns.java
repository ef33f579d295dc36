package app.tunnel;

import java.util.Set;

public final class TunnelMessagePatterns {
    public static final g4.m_2 CASE_INSENSITIVE_PATTERN;
    public static final g4.m_2 CONNECTING_PATTERN;
    public static final g4.m_2 CONNECTION_FAILED_PATTERN;
    public static final g4.m_2 RECONNECT_AUTO_PATTERN;
    public static final g4.m_2 RECONNECT_ATTEMPT_PATTERN;
    public static final TunnelMessagePatterns INSTANCE = new TunnelMessagePatterns();
    public static final g4.m_2 BR_TAG_PATTERN = new g4.m_2("<\\s*br\\s*/?\\s*>", 0);
    /**
     * Matches U+00A0, the zero-width space, non-joiner and joiner, U+FEFF, and variation selectors
     * U+FE0E and U+FE0F.
     */
    public static final g4.m_2 INVISIBLE_CHARS_PATTERN = new g4.m_2("[\\u00A0\\u200B\\u200C\\u200D\\uFEFF\\uFE0E\\uFE0F]");

    static {
        // Group 1 is the protocol token: letters, digits, "_" and "-". At least one character must
        // follow "to".
        CONNECTING_PATTERN = new g4.m_2("^Connecting\\s+([A-Za-z0-9_-]+)\\s+to\\s+.+$", 0);
        RECONNECT_ATTEMPT_PATTERN = new g4.m_2("^Reconnect attempt\\s+(\\d+)\\s+in\\s+(\\d+)\\s+seconds\\.?$", 0);
        CONNECTION_FAILED_PATTERN = new g4.m_2("^Connection failed\\.\\s+Reconnect automatically in\\s+(\\d+)\\s+seconds\\.?$", 0);
        // The leading ".*" also matches every CONNECTION_FAILED_PATTERN message, so the failure
        // pattern must be tried first.
        RECONNECT_AUTO_PATTERN = new g4.m_2("^.*Reconnect automatically in\\s+(\\d+)\\s+seconds\\.?$", 0);
        Set options = l3.w_2.U(new g4.n_2[]{g4.n_2.IGNORE_CASE, g4.n_2.DOT_MATCHES_ALL});
        CASE_INSENSITIVE_PATTERN = new g4.m_2(options);
    }
}
