package app.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * Cleans raw engine text before TunnelStatusLog stores it: credential values written as
 * "password=..." or "token: ..." are replaced, and the password part of "user:password@host" is
 * masked.
 */
public abstract class LogRedaction {
    public static final Regex REDACT_PATTERN = new Regex("\\b(password|passwd|pass|pwd|token|secret|uuid)(\\s*[=:]\\s*)\\S+", RegexOption.IGNORE_CASE);
    public static final Regex MASK_PATTERN = new Regex("([A-Za-z0-9._-]+):[^\\s:@/]+@");
    public static final Function1<MatchResult, CharSequence> REDACT = match -> match.getGroupValues().get(1) + match.getGroupValues().get(2) + "***";
    public static final Function1<MatchResult, CharSequence> MASK = match -> match.getGroupValues().get(1) + ":***@";
}
