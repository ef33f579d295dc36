/*
 * Matches result lines such as Ping host (HTTPS 200): 35ms. schemeLabel builds the method part:
 * secure with status 200 gives HTTPS 200, and insecure without a status gives HTTP.
 */
package app.tunnel;

import kotlin.text.Regex;

public abstract class PingFormats {
    public static final Regex PATTERN = new Regex("^Ping (.+) \\((TCP|ICMP|TCP/HTTP|HTTPS?(?: \\d{3})?)\\): (\\d+ms|Request timed out\\.|Not supported on this device\\.)$");

    public static String schemeLabel(boolean secure, Integer statusCode) {
        String str = secure ? "HTTPS" : "HTTP";
        if (statusCode == null) {
            return str;
        }
        return str + " " + statusCode;
    }
}
