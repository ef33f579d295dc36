/*
 * Shared constants for reading HTTP responses: a status-line pattern and the printable ASCII range
 * from space to tilde.
 */
package app.tunnel2;

public abstract class HttpResponsePatterns {
   public static final kotlin.text.Regex HTTP_STATUS_LINE;
   public static final kotlin.ranges.CharRange PRINTABLE_ASCII;

   static {
      kotlin.text.RegexOption ignoreCase = kotlin.text.RegexOption.IGNORE_CASE;
      // For "http/1.1 200 OK", group 1 is "1.1", group 2 is "200" and group 3 is "OK"; with no
      // reason text, group 3 is absent.
      HTTP_STATUS_LINE = new kotlin.text.Regex("^HTTP/([0-9]+(?:\\.[0-9]+)?)\\s+([0-9]{3})(?:\\s+([^\\r\\n]*))?$", ignoreCase);
      PRINTABLE_ASCII = new kotlin.ranges.CharRange((char) 32, (char) 126);
   }
}
