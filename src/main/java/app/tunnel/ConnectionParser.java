/*
 * Turns user-typed text into an SSH account, a proxy endpoint or a bare SNI host name. Each parser
 * trims the input, strips a scheme prefix, splits out the parts and then validates them in a fixed
 * order. The first failed check throws IllegalArgumentException with a message meant for the user.
 * parseSni relies on stripPort to drop a trailing port, and no mutable state is shared between
 * calls.
 */
package app.tunnel;

import com.braroro.app.data.model.SshConfig;

import java.util.List;

public abstract class ConnectionParser {
    /**
     * Matches the literal placeholder tokens [host] or [port] in any letter case.
     */
    public static final kotlin.text.Regex HOST_PORT_PATTERN;

    static {
        kotlin.text.RegexOption option = kotlin.text.RegexOption.IGNORE_CASE;
        HOST_PORT_PATTERN = new kotlin.text.Regex("\\[(host|port)]", option);
    }

    public static SshConfig parseSshConfig(String raw) {
        String input = kotlin.text.StringsKt.trim((CharSequence) raw).toString();
        input = kotlin.text.StringsKt.removePrefix(input, "ssh://");
        
        if (kotlin.text.StringsKt.isBlank(input)) {
            throw new IllegalArgumentException("SSH account is required.");
        }

        ParsedAccount account;

        if (kotlin.text.StringsKt.contains(input, '@', false)) {
            // host:port@username:password
            String substringBefore = kotlin.text.StringsKt.substringBefore(input, '@', input);
            String rawHost = kotlin.text.StringsKt.trimEnd(substringBefore, ':');
            String user = kotlin.text.StringsKt.substringAfter(input, '@', input);
            
            int colonIndex = rawHost.lastIndexOf(':');
            // The port comes after the last colon of the host part; a colon at index 0 or at the
            // end means an empty host or port and is rejected.
            if (colonIndex > 0 && colonIndex < (rawHost.length() - 1)) {
                String hostStr = rawHost.substring(0, colonIndex);
                String hostVal = kotlin.text.StringsKt.trim((CharSequence) hostStr).toString();
                String portStr = rawHost.substring(colonIndex + 1);
                String portVal = kotlin.text.StringsKt.trim((CharSequence) portStr).toString();
                // A non-numeric port yields null here and is rejected later by the range check.
                Integer portInt = kotlin.text.StringsKt.toIntOrNull(portVal);
                
                String userPassStripped = kotlin.text.StringsKt.trim((CharSequence) user).toString();
                String userPassSlash = kotlin.text.StringsKt.removePrefix(userPassStripped, "@");
                // Limit 2 keeps later colons in the password, e.g. alice:p:w gives username alice
                // and password p:w.
                List<String> userPassList = kotlin.text.StringsKt.split(userPassSlash, new String[]{":"}, false, 2);
                if (userPassList.size() != 2) {
                    throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
                }
                
                String username2 = kotlin.text.StringsKt.trim((CharSequence) userPassList.get(0)).toString();
                String password = kotlin.text.StringsKt.trim((CharSequence) userPassList.get(1)).toString();
                account = new ParsedAccount(hostVal, portInt, username2, password);
            } else {
                throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
            }
        } else {
            // host:port:username:password
            String inputStr = input;
            // Limit 4 lets a password contain colons (h:22:u:p:q gives password p:q), while fewer
            // than four parts is an error.
            List<String> parts = kotlin.text.StringsKt.split(inputStr, new String[]{":"}, false, 4);
            if (parts.size() != 4) {
                throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
            }
            
            String host = kotlin.text.StringsKt.trim((CharSequence) parts.get(0)).toString();
            String portStr = kotlin.text.StringsKt.trim((CharSequence) parts.get(1)).toString();
            Integer port = kotlin.text.StringsKt.toIntOrNull(portStr);
            String usernameRaw = kotlin.text.StringsKt.trim((CharSequence) parts.get(2)).toString();
            String username = kotlin.text.StringsKt.removePrefix(usernameRaw, "@");
            String password = kotlin.text.StringsKt.trim((CharSequence) parts.get(3)).toString();
            
            account = new ParsedAccount(host, port, username, password);
        }

        // Checks run in this order, so input with several problems reports only the first: host,
        // port in 1..65535, username, then password.
        String sshHost = account.host;
        if (kotlin.text.StringsKt.isBlank(sshHost)) {
            throw new IllegalArgumentException("SSH host is required.");
        }
        Integer sshPort = account.port;
        if (sshPort == null || !new kotlin.ranges.IntRange(1, 65535).contains((int) sshPort)) {
            throw new IllegalArgumentException("SSH port must be between 1 and 65535.");
        }
        String sshUser = account.username;
        if (kotlin.text.StringsKt.isBlank(sshUser)) {
            throw new IllegalArgumentException("SSH username is required.");
        }
        String sshPassword = account.password;
        if (kotlin.text.StringsKt.isBlank(sshPassword)) {
            throw new IllegalArgumentException("SSH password is required.");
        }
        return new SshConfig(sshHost, sshPort.intValue(), sshUser, sshPassword);
    }

    public static ProxyEndpoint parseProxy(int fallbackPort, String raw) {
        String input = kotlin.text.StringsKt.trim((CharSequence) raw).toString();
        String withHttps = kotlin.text.StringsKt.removePrefix(input, "https://");
        String withHttp = kotlin.text.StringsKt.removePrefix(withHttps, "http://");
        
        if (kotlin.text.StringsKt.isBlank(withHttp)) {
            throw new IllegalArgumentException("Proxy is required.");
        }

        int colonIndex = withHttp.lastIndexOf(':');
        String hostRaw;
        if (colonIndex > 0) {
            hostRaw = withHttp.substring(0, colonIndex);
        } else {
            hostRaw = kotlin.text.StringsKt.substringBefore(withHttp, '/', withHttp);
        }
        String host = kotlin.text.StringsKt.trim((CharSequence) hostRaw).toString();
        Integer port = fallbackPort;

        if (colonIndex > 0) {
            String afterColon = withHttp.substring(colonIndex + 1);
            String portPart = kotlin.text.StringsKt.substringBefore(afterColon, '/', afterColon);
            portPart = kotlin.text.StringsKt.substringBefore(portPart, '?', portPart);
            port = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.trim((CharSequence) portPart).toString());
        }

        if (kotlin.text.StringsKt.isBlank(host)) {
            throw new IllegalArgumentException("Proxy host is required.");
        }
        // fallbackPort goes through the same range check, so a fallback of 0 or below fails here
        // when the input has no port.
        if (port == null || !new kotlin.ranges.IntRange(1, 65535).contains((int) port)) {
            throw new IllegalArgumentException("Proxy port must be between 1 and 65535.");
        }
        return new ProxyEndpoint(host, port);
    }

    public static String parseSni(String raw) {
        String input = kotlin.text.StringsKt.trim((CharSequence) raw).toString();
        String withHttps = kotlin.text.StringsKt.removePrefix(input, "https://");
        String withHttp = kotlin.text.StringsKt.removePrefix(withHttps, "http://");
        
        if (kotlin.text.StringsKt.isBlank(withHttp)) {
            throw new IllegalArgumentException("SNI is required.");
        }

        String authority = kotlin.text.StringsKt.substringBefore(withHttp, '/', withHttp);
        authority = kotlin.text.StringsKt.substringBefore(authority, '?', authority);
        String stripped = kotlin.text.StringsKt.trim((CharSequence) authority).toString();
        
        String strippedStr;
        if (!HOST_PORT_PATTERN.containsMatchIn(stripped)) {
            strippedStr = stripPort(stripped);
        } else {
            strippedStr = stripPort(stripped);
        }
        
        String host = kotlin.text.StringsKt.trim((CharSequence) strippedStr).toString();
        if (kotlin.text.StringsKt.isBlank(host)) {
            throw new IllegalArgumentException("SNI is required.");
        }
        return host;
    }

    // Removes a trailing ":port" only when it is a valid port number.
    public static String stripPort(String value) {
        String trimmed = kotlin.text.StringsKt.trim((CharSequence) value).toString();
        // E.g. host:443 becomes host, while host:99999, host:abc, host: and :443 come back trimmed
        // but otherwise unchanged.
        int colonIndex = trimmed.lastIndexOf(':');
        if (colonIndex > 0 && colonIndex != (trimmed.length() - 1)) {
            String portStr = trimmed.substring(colonIndex + 1);
            Integer portInt = kotlin.text.StringsKt.toIntOrNull(portStr);
            if (portInt != null && new kotlin.ranges.IntRange(1, 65535).contains((int) portInt)) {
                return trimmed.substring(0, colonIndex);
            }
        }
        return trimmed;
    }
}
