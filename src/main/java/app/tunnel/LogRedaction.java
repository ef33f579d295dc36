package app.tunnel;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * Patterns that TunnelStatusLog applies before it stores a line: REDACT_PATTERN finds secrets
 * written as "name=value" or "name: value" (password, token, key, uuid ...), MASK_PATTERN finds
 * "user:password@" credentials inside URLs and accounts.
 */
public final class LogRedaction {
    public static final Regex REDACT_PATTERN = new Regex("\\b(password|passwd|pass|pwd|token|secret|uuid|private[_ -]?key|public[_ -]?key|pubkey)(\\s*[=:]\\s*)([^\\s,;&]+)", RegexOption.IGNORE_CASE);
    public static final Regex MASK_PATTERN = new Regex("([A-Za-z0-9._~%+-]+):([^\\s@/:]+)@");

    private LogRedaction() {
    }
}
