package app.tunnel;

import com.braroro.app.data.model.SshConfig;

import java.util.List;

public abstract class ConnectionParser {
    public static final g4.m_2 HOST_PORT_PATTERN;

    static {
        g4.n_2 option = g4.n_2.IGNORE_CASE;
        HOST_PORT_PATTERN = new g4.m_2("\\[(host|port)]", 0);
    }

    /**
     * Both layouts end in the same field checks, and every failure throws IllegalArgumentException
     * with a message for the user; null is never returned.
     */
    public static SshConfig parseSshConfig(String raw) {
        String input = g4.p_2.N0(raw).toString();
        input = g4.p_2.z0(input, "ssh://");
        
        if (g4.p_2.s0(input)) {
            throw new IllegalArgumentException("SSH account is required.");
        }

        ParsedAccount account;

        if (g4.p_2.k0(input, '@')) {
            // host:port@username:password
            String substringBefore = g4.p_2.L0(input, '@', input);
            String rawHost = g4.p_2.P0(substringBefore, ':');
            String user = g4.p_2.I0(input, '@', input);
            
            int colonIndex = g4.p_2.v0(rawHost, ':');
            // A colon at index 0 would leave an empty host, so it fails here with the format
            // message.
            if (colonIndex > 0 && colonIndex < g4.p_2.m0(rawHost)) {
                String hostStr = rawHost.substring(0, colonIndex);
                String hostVal = g4.p_2.N0(hostStr).toString();
                String portStr = rawHost.substring(colonIndex + 1);
                String portVal = g4.p_2.N0(portStr).toString();
                // An unparsable port is not rejected here; a null port reaches the range check
                // below.
                Integer portInt = g4.w_2.b0(portVal);
                
                String userPassStripped = g4.p_2.N0(user).toString();
                String userPassSlash = g4.p_2.z0(userPassStripped, "@");
                List<String> userPassList = g4.p_2.F0(userPassSlash, new String[]{":"}, 2, 2);
                // Exactly two pieces are required, so input with no password separator fails here.
                if (userPassList.size() != 2) {
                    throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
                }
                
                String username2 = g4.p_2.N0(userPassList.get(0)).toString();
                String password = g4.p_2.N0(userPassList.get(1)).toString();
                account = new ParsedAccount(hostVal, portInt, username2, password);
            } else {
                throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
            }
        } else {
            // host:port:username:password
            String inputStr = input;
            // Exactly four pieces are required; any other count gets the same format message as
            // the '@' layout.
            List<String> parts = g4.p_2.F0(inputStr, new String[]{":"}, 4, 2);
            if (parts.size() != 4) {
                throw new IllegalArgumentException("SSH account format must be host:port@username:password.");
            }
            
            String host = g4.p_2.N0(parts.get(0)).toString();
            String portStr = g4.p_2.N0(parts.get(1)).toString();
            Integer port = g4.w_2.b0(portStr);
            String usernameRaw = g4.p_2.N0(parts.get(2)).toString();
            String username = g4.p_2.z0(usernameRaw, "@");
            String password = g4.p_2.N0(parts.get(3)).toString();
            
            account = new ParsedAccount(host, port, username, password);
        }

        // These checks run after both branches so the field messages do not depend on the layout.
        // The order host, port, username, password decides which error is reported first.
        String sshHost = account.host;
        if (g4.p_2.s0(sshHost)) {
            throw new IllegalArgumentException("SSH host is required.");
        }
        Integer sshPort = account.port;
        // An unparsable (null) port and an out-of-range port share one message.
        if (sshPort == null || !new d4.c_2(1, 65535, 1).f(sshPort)) {
            throw new IllegalArgumentException("SSH port must be between 1 and 65535.");
        }
        String sshUser = account.username;
        if (g4.p_2.s0(sshUser)) {
            throw new IllegalArgumentException("SSH username is required.");
        }
        String sshPassword = account.password;
        if (g4.p_2.s0(sshPassword)) {
            throw new IllegalArgumentException("SSH password is required.");
        }
        return new SshConfig(sshHost, sshPort.intValue(), sshUser, sshPassword);
    }

    /**
     * fallbackPort is used only when there is no colon. A colon followed by a bad port throws
     * instead of falling back.
     */
    public static ProxyEndpoint parseProxy(int fallbackPort, String raw) {
        String input = g4.p_2.N0(raw).toString();
        String withHttps = g4.p_2.z0(input, "https://");
        String withHttp = g4.p_2.z0(withHttps, "http://");
        
        if (g4.p_2.s0(withHttp)) {
            throw new IllegalArgumentException("Proxy is required.");
        }

        int colonIndex = g4.p_2.v0(withHttp, ':');
        String hostRaw;
        // A colon at index 0 counts as no port, so the host is taken from the whole input instead.
        if (colonIndex > 0) {
            hostRaw = withHttp.substring(0, colonIndex);
        } else {
            hostRaw = g4.p_2.L0(withHttp, '/', withHttp);
        }
        String host = g4.p_2.N0(hostRaw).toString();
        Integer port = fallbackPort;

        if (colonIndex > 0) {
            String afterColon = withHttp.substring(colonIndex + 1);
            String portPart = g4.p_2.L0(afterColon, '/', afterColon);
            portPart = g4.p_2.L0(portPart, '?', portPart);
            port = g4.w_2.b0(g4.p_2.N0(portPart).toString());
        }

        if (g4.p_2.s0(host)) {
            throw new IllegalArgumentException("Proxy host is required.");
        }
        // The fallback port is checked too, so an out-of-range fallbackPort also throws.
        if (port == null || !new d4.c_2(1, 65535, 1).f(port)) {
            throw new IllegalArgumentException("Proxy port must be between 1 and 65535.");
        }
        return new ProxyEndpoint(host, port);
    }

    public static String parseSni(String raw) {
        String input = g4.p_2.N0(raw).toString();
        String withHttps = g4.p_2.z0(input, "https://");
        String withHttp = g4.p_2.z0(withHttps, "http://");
        
        if (g4.p_2.s0(withHttp)) {
            throw new IllegalArgumentException("SNI is required.");
        }

        String authority = g4.p_2.L0(withHttp, '/', withHttp);
        authority = g4.p_2.L0(authority, '?', authority);
        String stripped = g4.p_2.N0(authority).toString();
        
        String strippedStr;
        if (!HOST_PORT_PATTERN.a(stripped)) {
            strippedStr = stripPort(stripped);
        } else {
            strippedStr = stripPort(stripped);
        }
        
        String host = g4.p_2.N0(strippedStr).toString();
        // This is checked again because input that passed the first check can still be empty once
        // the port is removed.
        if (g4.p_2.s0(host)) {
            throw new IllegalArgumentException("SNI is required.");
        }
        return host;
    }

    // Removes a trailing ":port" only when it is a valid port number.
    public static String stripPort(String value) {
        String trimmed = g4.p_2.N0(value).toString();
        int colonIndex = g4.p_2.v0(trimmed, ':');
        // A colon at index 0 leaves the value unchanged.
        if (colonIndex > 0 && colonIndex != g4.p_2.m0(trimmed)) {
            String portStr = trimmed.substring(colonIndex + 1);
            Integer portInt = g4.w_2.b0(portStr);
            // "example.com:70000" is returned whole because 70000 is outside 1..65535.
            if (portInt != null && new d4.c_2(1, 65535, 1).f(portInt)) {
                return trimmed.substring(0, colonIndex);
            }
        }
        return trimmed;
    }
}
