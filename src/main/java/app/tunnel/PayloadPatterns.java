/*
 * Finds and rewrites payload template markers: regexes for split or delay markers, TLS order
 * markers and blank lines, with helpers that insert split markers, substitute variables, build a
 * default HTTP template and read a marker's wait time.
 */
package app.tunnel;

import com.braroro.app.data.model.PayloadTemplate;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class PayloadPatterns {
    static {
        kotlin.collections.CollectionsKt.listOf(new String[]{"[host]", "[port]", "[crlf]", "[lf]", "[ua]", "[sni]", "[proxy]", "[split]"});
    }

    /**
     * Group 1 is the marker name; optional group 2 holds one to five digits after "=", as in
     * "[split=250]".
     */
    public static final Regex SPLIT_PATTERN = new Regex("\\[(instant[_ -]?split|split[_ -]?nodelay|split|delay|delay[_ -]?split|split[_ -]?delay)(?:=(\\d{1,5}))?]");
    public static final Regex TLS_ORDER_PATTERN = new Regex("\\[(before[_ -]?tls|plain[_ -]?first|payload[_ -]?first|after[_ -]?tls|tls[_ -]?first|ssl[_ -]?first)]");
    /**
     * A blank line as two [crlf] or [lf] markers, a real CRLFCRLF or LFLF, or CRLFCRLF written as
     * escaped backslash text.
     */
    public static final Regex BLANK_LINE_PATTERN = new Regex("\\[crlf]\\s*\\[crlf]|\\[lf]\\s*\\[lf]|\\r\\n\\r\\n|\\\\r\\\\n\\\\r\\\\n|\\n\\n");

    // Puts a marker after every blank line except the last one.
    public static String insertSplitMarkers(String payload, boolean useDelay) {
        String marker = useDelay ? "[delay]" : "[split]";
        List<MatchResult> matches = kotlin.sequences.SequencesKt.toList(BLANK_LINE_PATTERN.findAll(payload, 0));
        // Zero or one blank line would get no marker, so the payload is returned unchanged.
        if (matches.size() < 2) {
            return payload;
        }
        StringBuilder builder = new StringBuilder();
        int last = 0;
        int lastIndex = matches.size() - 1;
        if (lastIndex < 0) lastIndex = 0;
        // The final match is skipped: "A[crlf][crlf]B[crlf][crlf]" becomes
        // "A[crlf][crlf][split]B[crlf][crlf]".
        for (MatchResult match : (List<MatchResult>) kotlin.collections.CollectionsKt.take(matches, lastIndex)) {
            int end = match.getRange().getLast() + 1;
            builder.append(payload, last, end);
            builder.append(marker);
            last = end;
        }
        builder.append(payload, last, payload.length());
        String ret = builder.toString();
        Intrinsics.checkNotNullExpressionValue(ret, "toString(...)");
        return ret;
    }

    public static String replaceVariable(String result, String key, final String value) {
        String quotedKey = Pattern.quote(key);
        Intrinsics.checkNotNullExpressionValue(quotedKey, "quote(...)");

        String bracketPattern = "\\[" + quotedKey + "]";
        // The lambda inserts value literally, so a "$" in it is not a group reference; with the
        // brace pass below, key "host" and value "a.com" turn "[host]:{host}" into "a.com:a.com".
        result = new Regex(bracketPattern).replace(result, it -> value);

        String bracePattern = "\\{" + quotedKey + "\\}";
        result = new Regex(bracePattern).replace(result, it -> value);

        return result;
    }

    public static PayloadTemplate builtInHttpHostTemplate() {
        return new PayloadTemplate(
                "built-in-http-host",
                "HTTP Host",
                "GET / HTTP/1.1[crlf]Host: [host][crlf]Upgrade: websocket[crlf]Connection: Upgrade[crlf]User-Agent: [ua][crlf][crlf]",
                System.currentTimeMillis()
        );
    }

    public static long parseDelayMillis(MatchResult match) {
        String mode = match.getGroupValues().get(1).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(mode, "toLowerCase(...)");
        String numericPart = kotlin.collections.CollectionsKt.getOrNull(match.getGroupValues(), 2);
        Long parsed = numericPart != null ? kotlin.text.StringsKt.toLongOrNull(numericPart) : null;

        if (parsed != null) {
            // A given value is clamped to 0..5000, so "[split=9000]" gives 5000; a missing value
            // leaves an empty group that fails to parse.
            return kotlin.ranges.RangesKt.coerceIn(parsed.longValue(), 0L, 5000L);
        }
        // Otherwise "[delay]" or "[split_delay]" wait 1000 ms, while "[split]" and
        // "[split_nodelay]" give 0.
        return kotlin.text.StringsKt.contains(mode, "delay", false) && !kotlin.text.StringsKt.contains(mode, "nodelay", false) ? 1000L : 0L;
    }
}
