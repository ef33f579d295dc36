/*
 * Turns a VMess, VLESS or Trojan share link into a TunnelConfig holding an XrayConfig and an
 * optional SlowDnsConfig. parseLink takes the first line of the input that starts with a supported
 * scheme. VMess payloads are base64-decoded JSON read through readJsonString and
 * readFirstJsonString, while VLESS and Trojan go to parseUriLink, which splits the URI into user
 * info, host, port, query and fragment and reads parameters with firstMapValue. Both paths map
 * transport and security text through parseNetwork and parseTlsMode and apply the same defaults:
 * port 443, SNI from the host, path "/", and a chrome fingerprint under REALITY. They then call
 * validateReality before buildSlowDnsConfig, so REALITY errors surface first, and bad input is
 * reported by throwing instead of returning null.
 */
package app.tunnel;

import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.SlowDnsConfig;
import com.braroro.app.data.model.TlsMode;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;
import com.braroro.app.data.model.XrayNetwork;
import com.braroro.app.data.model.XrayProtocol;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only static members are declared, and being abstract the class cannot be instantiated directly.
 */
public abstract class XrayLinkParser {

    // Transports that carry an HTTP path and host header.
    public static final Set pathNetworks;

    static {
        // Both parsers test membership here to decide whether a path and host header are kept; RAW
        // and GRPC are not in the set, so those transports always get a null path.
        pathNetworks = SetsKt.setOf(XrayNetwork.WS, XrayNetwork.XHTTP, XrayNetwork.HTTPUPGRADE);
    }

    /**
     * Entry point: the raw text may hold several lines, and only the first supported link is
     * parsed, with the scheme matched case-insensitively.
     */
    public static com.braroro.app.data.model.TunnelConfig parseLink(String raw) {
        String link = findSupportedLink(raw);
        if (link == null) {
            throw new IllegalStateException("Xray link must start with vmess://, vless://, or trojan://.".toString());
        }
        String payload = StringsKt.substringAfter(link, "://", link);
        if (StringsKt.startsWith(link, "vmess://", true)) {
            // Whitespace inside the payload is removed so it cannot make base64 decoding fail.
            String compact = Pattern.compile("\\s+").matcher(payload).replaceAll("");
            // Pads to a multiple of four: a 10-character payload gets 10 % 4 = 2, so (4 - 2) % 4 =
            // 2 '=' are added, while a 12-character one gets none.
            String padded = compact + StringsKt.repeat("=", (4 - (compact.length() % 4)) % 4);
            Object decodeResult;
            try {
                // Any decoder exception is turned into a kotlin Result failure object, which the
                // following instanceof checks detect.
                decodeResult = Base64.getDecoder().decode(padded);
            } catch (Throwable e) {
                decodeResult = kotlin.ResultKt.createFailure(e);
            }
            // Fall back to the URL-safe alphabet.
            if (decodeResult instanceof kotlin.Result.Failure) {
                try {
                    decodeResult = Base64.getUrlDecoder().decode(padded);
                } catch (Throwable e) {
                    decodeResult = kotlin.ResultKt.createFailure(e);
                }
            }
            // Reached only when both the standard and the URL-safe alphabet rejected the payload.
            if (decodeResult instanceof kotlin.Result.Failure) {
                throw new IllegalArgumentException("VMess base64 payload is invalid.".toString());
            }
            byte[] bytes = (byte[]) decodeResult;
            String json = new String(bytes, Charsets.UTF_8);
            kotlinx.serialization.json.Json jsonCodec = ConfigUtils.INSTANCE.getDecoder();
            // Malformed JSON throws from decodeFromString; valid JSON that is not an object falls
            // through to the exception after this block.
            JsonElement jsonElement = jsonCodec.decodeFromString(JsonElement.Companion.serializer(), json);
            JsonObject jsonObject = jsonElement instanceof JsonObject ? (JsonObject) jsonElement : null;
            if (jsonObject != null) {
                String host = readFirstJsonString(jsonObject, "add", "address");
                if (host == null) {
                    throw new IllegalStateException("VMess host is required.".toString());
                }
                // readJsonString returns the primitive's text, so "port": 8443 and "port": "8443"
                // both give 8443, while a missing or non-numeric port such as "abc" falls back to
                // 443 with no range check.
                String portText = readFirstJsonString(jsonObject, "port");
                Integer parsedPort = portText != null ? StringsKt.toIntOrNull(portText) : null;
                int port = parsedPort != null ? parsedPort.intValue() : 443;
                String networkText = readFirstJsonString(jsonObject, "net", "network");
                XrayNetwork network = parseNetwork(networkText);
                String security = readFirstJsonString(jsonObject, "tls", "streamSecurity");
                // "tls" or "streamSecurity" are taken as they are, but a plain "security" value is
                // kept only when it is none, tls or reality (any case); anything else there
                // becomes null, which parseTlsMode treats as no TLS.
                if (security == null && ((security = readJsonString(jsonObject, "security")) == null || (!security.equalsIgnoreCase("none") && !security.equalsIgnoreCase("tls") && !security.equalsIgnoreCase("reality")))) {
                    security = null;
                }
                TlsMode tlsMode = parseTlsMode(security);
                // One value serves both roles: it becomes the HTTP path for path transports and
                // the service name for gRPC, so "path" wins over "serviceName" when both are set.
                String pathOrService = readFirstJsonString(jsonObject, "path", "serviceName");
                String sni = null;
                // SNI is only set when TLS or REALITY is active, and then defaults to the
                // connection host.
                if (tlsMode != TlsMode.NONE) {
                    sni = readFirstJsonString(jsonObject, "sni", "serverName", "servername");
                    if (sni == null) {
                        sni = host;
                    }
                }
                // Unrecognised or missing values give null, which later counts as false.
                Boolean allowInsecure = parseFlexibleBoolean(readFirstJsonString(jsonObject, "allowInsecure", "allowinsecure", "insecure"));
                XrayProtocol protocol = XrayProtocol.VMESS;
                String uuid = readFirstJsonString(jsonObject, "id", "uuid");
                if (uuid == null) {
                    throw new IllegalStateException("VMess UUID is required.".toString());
                }
                String path;
                if (pathNetworks.contains(network)) {
                    // A blank path becomes "/", and a path without a leading slash gets one, so
                    // "ws" becomes "/ws".
                    String pathValue = pathOrService != null ? StringsKt.isBlank(pathOrService) ? null : pathOrService : "/";
                    if (pathValue == null) {
                        pathValue = "/";
                    }
                    if (!StringsKt.startsWith(pathValue, "/", false)) {
                        pathValue = "/" + pathValue;
                    }
                    path = pathValue;
                } else {
                    path = null;
                }
                String serviceName = (network != XrayNetwork.GRPC || pathOrService == null) ? null : StringsKt.isBlank(pathOrService) ? null : pathOrService;
                String hostHeader = pathNetworks.contains(network) ? readFirstJsonString(jsonObject, "host", "hostHeader") : null;
                String xhttpMode = network == XrayNetwork.XHTTP ? readJsonString(jsonObject, "mode") : null;
                // The insecure flag is honoured only for plain TLS; under REALITY or no security
                // it is always false.
                boolean allowInsecureTls = tlsMode == TlsMode.TLS && (allowInsecure != null ? allowInsecure.booleanValue() : false);
                JsonElement alpnElement = (JsonElement) jsonObject.get("alpn");
                String alpn;
                // ALPN may be given as a JSON array or as a single value.
                if (alpnElement instanceof JsonArray) {
                    Iterable iterable = (Iterable) alpnElement;
                    ArrayList alpnList = new ArrayList();
                    Iterator iterator = iterable.iterator();
                    while (iterator.hasNext()) {
                        Object entryValue;
                        try {
                            // getJsonPrimitive throws for nested objects or arrays, so such
                            // entries are caught and skipped instead of aborting the parse.
                            JsonPrimitive primitive = JsonElementKt.getJsonPrimitive((JsonElement) iterator.next());
                            entryValue = primitive instanceof JsonNull ? null : primitive.getContent();
                        } catch (Throwable e) {
                            entryValue = kotlin.ResultKt.createFailure(e);
                        }
                        String entryText = (String) (!(entryValue instanceof kotlin.Result.Failure) ? entryValue : null);
                        String trimmedEntry = null;
                        if (entryText != null) {
                            String trimmed = StringsKt.trim(entryText).toString();
                            trimmedEntry = trimmed == null || StringsKt.isBlank(trimmed) ? null : trimmed;
                        }
                        if (trimmedEntry != null) {
                            alpnList.add(trimmedEntry);
                        }
                    }
                    // Trimmed, non-blank entries are comma-joined, e.g. ["h2", " http/1.1 ", ""]
                    // gives "h2,http/1.1"; an all-blank array yields null.
                    alpn = kotlin.collections.CollectionsKt.joinToString(alpnList, ",", "", "", -1, "...", null);
                    if (StringsKt.isBlank(alpn)) {
                        alpn = null;
                    }
                } else {
                    Object alpnValue;
                    try {
                        // A single primitive is trimmed and used as is; a nested object here is
                        // caught and treated as no ALPN.
                        JsonPrimitive primitive = alpnElement != null ? JsonElementKt.getJsonPrimitive(alpnElement) : null;
                        alpnValue = (primitive == null || primitive instanceof JsonNull) ? null : primitive.getContent();
                    } catch (Throwable e) {
                        alpnValue = kotlin.ResultKt.createFailure(e);
                    }
                    String alpnText = (String) (!(alpnValue instanceof kotlin.Result.Failure) ? alpnValue : null);
                    if (alpnText != null) {
                        alpn = StringsKt.trim(alpnText).toString();
                        if (alpn == null || StringsKt.isBlank(alpn)) {
                            alpn = null;
                        }
                    } else {
                        alpn = null;
                    }
                }
                String flowText = readJsonString(jsonObject, "flow");
                String flow = flowText != null ? StringsKt.isBlank(flowText) ? null : flowText : null;
                String fingerprint = readFirstJsonString(jsonObject, "fp", "fingerprint");
                // REALITY needs a TLS fingerprint, so "chrome" is used when the link gives none;
                // other modes leave it null.
                if (fingerprint == null) {
                    fingerprint = tlsMode == TlsMode.REALITY ? "chrome" : null;
                }
                String publicKeyText = readFirstJsonString(jsonObject, "pbk", "publicKey", "realityPublicKey");
                String publicKey;
                // The key is trimmed and trailing '=' padding is stripped, so "abc=" becomes
                // "abc"; a key that is left blank becomes null.
                if (publicKeyText == null || (publicKey = StringsKt.trim(publicKeyText).toString()) == null || (publicKey = StringsKt.trimEnd(publicKey, '=')) == null || StringsKt.isBlank(publicKey)) {
                    publicKey = null;
                }
                String shortId = readFirstJsonString(jsonObject, "sid", "shortId");
                String spiderX = readFirstJsonString(jsonObject, "spx", "spiderX");
                // The password slot is null because VMess authenticates with the id alone.
                XrayConfig xrayConfig = new XrayConfig(protocol, host, port, uuid, null, tlsMode, network, path, serviceName, sni, hostHeader, null, xhttpMode, allowInsecureTls, alpn, flow, fingerprint, publicKey, shortId, spiderX);
                // Runs before the SlowDNS check so an invalid REALITY combination is reported
                // first; any VMess link with REALITY security throws here.
                validateReality(xrayConfig);
                String remark = readJsonString(jsonObject, "ps");
                long createdAt = System.currentTimeMillis();
                // Each parse gets a fresh random id, the remark "ps" names the config with "VMess"
                // as fallback, and the same timestamp is passed twice.
                return new com.braroro.app.data.model.TunnelConfig(java.util.UUID.randomUUID().toString(), 1, ConfigType.VMESS, remark == null ? "VMess" : remark, false, false, createdAt, null, null, null, null, null, xrayConfig, null, null, buildSlowDnsConfig(readJsonString(jsonObject, "slowdns"), readJsonString(jsonObject, "slowdnskey"), xrayConfig), createdAt, null);
            }
            // Reached for valid JSON that is not an object, such as an array or a bare string.
            throw new IllegalArgumentException("Element " + jsonElement.getClass().getSimpleName() + " is not a JsonObject");
        }
        if (StringsKt.startsWith(link, "vless://", true)) {
            return parseUriLink(link, XrayProtocol.VLESS);
        }
        if (StringsKt.startsWith(link, "trojan://", true)) {
            return parseUriLink(link, XrayProtocol.TROJAN);
        }
        throw new IllegalStateException("Unsupported Xray link.".toString());
    }

    public static com.braroro.app.data.model.TunnelConfig parseUriLink(String link, XrayProtocol protocol) {
        String afterScheme = StringsKt.substringAfter(link, "://", link);
        String fragmentText = StringsKt.substringAfter(afterScheme, '#', "");
        String fragment = fragmentText != null ? StringsKt.isBlank(fragmentText) ? null : fragmentText : null;
        String beforeFragment = StringsKt.substringBefore(afterScheme, '#', afterScheme);
        String query = StringsKt.substringAfter(beforeFragment, '?', "");
        String authority = StringsKt.substringBefore(beforeFragment, '?', beforeFragment);
        // lastIndexOf is used so an '@' inside the credential stays part of the user info.
        int atIndex = authority.lastIndexOf('@');
        String userInfo = atIndex >= 0 ? authority.substring(0, atIndex) : null;
        if (atIndex >= 0) {
            authority = authority.substring(atIndex + 1);
        }
        // Anything after a '/' in the authority is ignored; only host and port are taken from it.
        String hostPart = StringsKt.trim(StringsKt.substringBefore(authority, '/', authority)).toString();
        Pair<String, Integer> hostPort;
        parseHost:
        {
            int bracketEnd;
            // Bracketed IPv6 literal, optionally followed by ":port".
            if (StringsKt.startsWith(hostPart, "[", false) && (bracketEnd = hostPart.indexOf(']')) > 0) {
                String bracketHost = hostPart.substring(1, bracketEnd);
                String afterBracket = hostPart.substring(bracketEnd + 1);
                // For "[::1]:8443" the host is "::1" and the text after the bracket, ":8443",
                // gives 8443; "[::1]" alone gives an empty string and so no port.
                Integer bracketPort = StringsKt.toIntOrNull(StringsKt.removePrefix(afterBracket, ":"));
                if (StringsKt.isBlank(bracketHost)) {
                    bracketHost = null;
                }
                if (bracketPort != null) {
                    int portValue = bracketPort.intValue();
                    // Ports outside 1..65535 are dropped here and later replaced by 443.
                    if (1 > portValue || portValue >= 65536) {
                        bracketPort = null;
                    }
                } else {
                    bracketPort = null;
                }
                hostPort = new Pair<>(bracketHost, bracketPort);
            } else {
                // Split off a port only when everything after the colon is digits.
                int colonIndex = hostPart.lastIndexOf(':');
                // A colon at index 0 is not treated as a port separator, so ":443" is kept whole
                // as the host.
                if (colonIndex > 0) {
                    int portStart = colonIndex + 1;
                    String portText = hostPart.substring(portStart);
                    int index = 0;
                    while (true) {
                        if (index >= portText.length()) {
                            // An empty port text passes the digit loop at once, so "example.com:"
                            // yields host example.com and a null port, which becomes 443.
                            String hostText = hostPart.substring(0, colonIndex);
                            String plainHost = StringsKt.isBlank(hostText) ? null : hostText;
                            Integer plainPort = StringsKt.toIntOrNull(hostPart.substring(portStart));
                            // Same range rule as the bracketed form: a port outside 1..65535 is dropped.
                            if (plainPort != null && (1 > plainPort.intValue() || plainPort.intValue() >= 65536)) {
                                plainPort = null;
                            }
                            hostPort = new Pair<>(plainHost, plainPort);
                            break parseHost;
                        }
                        if (!Character.isDigit(portText.charAt(index))) {
                            // A non-digit after the last colon means there is no port, and the
                            // whole text is used as the host.
                            break;
                        }
                        index++;
                    }
                }
                String wholeHost = StringsKt.isBlank(hostPart) ? null : hostPart;
                hostPort = new Pair<>(wholeHost, null);
            }
        }
        String host = hostPort.getFirst();
        Integer parsedPort = hostPort.getSecond();
        // Percent-decoding lets a Trojan password carry reserved characters such as "%40" for '@'.
        String credential = userInfo != null ? urlDecode(userInfo) : null;
        Map params;
        if (StringsKt.isBlank(query)) {
            params = MapsKt.emptyMap();
        } else {
            Iterable parts = StringsKt.split(query, new String[]{"&"}, false, 0);
            ArrayList pairs = new ArrayList<>();
            for (String part : (Iterable<String>) parts) {
                int equalsIndex = part.indexOf("=");
                String key;
                // Parts with no '=' get a blank key and are dropped, so a bare "flag" parameter is
                // ignored.
                if (equalsIndex == -1) {
                    key = "";
                } else {
                    key = part.substring(0, equalsIndex);
                }
                if (StringsKt.isBlank(key)) {
                    key = null;
                }
                Pair<String, String> pair;
                if (key == null) {
                    pair = null;
                } else {
                    String decodedKey = urlDecode(key);
                    // The value is everything after the first '=', so "a=b=c" gives key "a" and
                    // value "b=c".
                    String decodedValue = urlDecode(StringsKt.substringAfter(part, "=", ""));
                    pair = new Pair<>(decodedKey, decodedValue);
                }
                if (pair != null) {
                    pairs.add(pair);
                }
            }
            // With repeated keys, toMap keeps the last value.
            params = MapsKt.toMap(pairs);
        }
        // The host check comes after query parsing, so a missing host is reported even when
        // parameters are present.
        if (host == null) {
            throw new IllegalStateException((protocol.name() + " host is required.").toString());
        }
        int port = parsedPort != null ? parsedPort.intValue() : 443;
        XrayNetwork network = parseNetwork(firstMapValue(params, "type", "network", "net"));
        TlsMode tlsMode = parseTlsMode(firstMapValue(params, "security", "tls"));
        String sni;
        if (tlsMode != TlsMode.NONE) {
            sni = firstMapValue(params, "sni", "serverName", "servername");
            if (sni == null) {
                sni = host;
            }
        } else {
            sni = null;
        }
        // An explicit serviceName is used first; otherwise "path" is used as the service name, but
        // only for gRPC.
        String serviceName = firstMapValue(params, "serviceName", "servicename");
        if (serviceName == null) {
            String pathValue = firstMapValue(params, "path");
            serviceName = (pathValue == null || network != XrayNetwork.GRPC) ? null : pathValue;
        }
        Boolean allowInsecure = parseFlexibleBoolean(firstMapValue(params, "allowInsecure", "allowinsecure", "insecure"));
        // A blank credential counts as absent, leaving both uuid and password null.
        String secret = (credential == null || StringsKt.isBlank(credential)) ? null : credential;
        XrayProtocol trojan = XrayProtocol.TROJAN;
        // The user-info part is a UUID for VLESS and a password for Trojan.
        String uuid = protocol == trojan ? null : secret;
        String password = protocol == trojan ? secret : null;
        String path;
        if (pathNetworks.contains(network)) {
            String pathValue = firstMapValue(params, "path");
            // Same path rule as VMess: missing or blank becomes "/", and a leading slash is added
            // when absent.
            path = pathValue != null ? StringsKt.isBlank(pathValue) ? null : pathValue : "/";
            if (path == null) {
                path = "/";
            }
            if (!StringsKt.startsWith(path, "/", false)) {
                path = "/" + path;
            }
        } else {
            path = null;
        }
        String grpcServiceName = network == XrayNetwork.GRPC ? serviceName : null;
        String hostHeader = pathNetworks.contains(network) ? firstMapValue(params, "host", "hostHeader", "hostheader") : null;
        String xhttpMode = network == XrayNetwork.XHTTP ? firstMapValue(params, "mode") : null;
        boolean allowInsecureTls = tlsMode == TlsMode.TLS && (allowInsecure != null ? allowInsecure.booleanValue() : false);
        // Unlike the VMess branch, ALPN is passed through untrimmed as one string.
        String alpn = firstMapValue(params, "alpn");
        String flow = firstMapValue(params, "flow");
        String fingerprint = firstMapValue(params, "fp", "fingerprint");
        if (fingerprint == null) {
            fingerprint = tlsMode == TlsMode.REALITY ? "chrome" : null;
        }
        String publicKey = firstMapValue(params, "pbk", "publicKey", "realityPublicKey");
        // Trims the key and strips trailing '='; if nothing is left it becomes null.
        if (publicKey != null && (publicKey = StringsKt.trim(publicKey).toString()) != null && (publicKey = StringsKt.trimEnd(publicKey, '=')) != null && StringsKt.isBlank(publicKey)) {
            publicKey = null;
        }
        XrayConfig xrayConfig = new XrayConfig(protocol, host, port, uuid, password, tlsMode, network, path, grpcServiceName, sni, hostHeader, null, xhttpMode, allowInsecureTls, alpn, flow, fingerprint, publicKey, firstMapValue(params, "sid", "shortId"), firstMapValue(params, "spx", "spiderX"));
        validateReality(xrayConfig);
        // valueOf needs a ConfigType constant named exactly like the protocol, or it throws
        // IllegalArgumentException.
        ConfigType type = ConfigType.valueOf(protocol.name());
        String name;
        // The decoded fragment names the config; a missing or blank one falls back to "VLESS" or
        // "TROJAN".
        if (fragment != null) {
            name = urlDecode(fragment);
            if (name == null || StringsKt.isBlank(name)) {
                name = protocol.name();
            }
        } else {
            name = protocol.name();
        }
        SlowDnsConfig slowDnsConfig = buildSlowDnsConfig(firstMapValue(params, "slowdns"), firstMapValue(params, "slowdnskey"), xrayConfig);
        long createdAt = System.currentTimeMillis();
        return new com.braroro.app.data.model.TunnelConfig(java.util.UUID.randomUUID().toString(), 1, type, name, false, false, createdAt, null, null, null, null, null, xrayConfig, null, null, slowDnsConfig, createdAt, null);
    }

    /**
     * Returns the first trimmed line whose scheme is supported, compared case-insensitively, or
     * null when there is none; later links in the text are ignored.
     */
    public static String findSupportedLink(String text) {
        for (Iterator iterator = StringsKt.lineSequence(text).iterator(); iterator.hasNext();) {
            String line = (String) iterator.next();
            String trimmed = StringsKt.trim(line).toString();
            if (StringsKt.startsWith(trimmed, "vmess://", true) || StringsKt.startsWith(trimmed, "vless://", true) || StringsKt.startsWith(trimmed, "trojan://", true)) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * REALITY is accepted only for VLESS over RAW or gRPC; every other security mode passes
     * without checks.
     */
    public static void validateReality(XrayConfig xrayConfig) {
        if (xrayConfig.getSecurity() == TlsMode.REALITY) {
            if (xrayConfig.getProtocol() != XrayProtocol.VLESS) {
                throw new IllegalArgumentException("REALITY is currently supported for VLESS only.".toString());
            }
            if (!SetsKt.setOf(XrayNetwork.RAW, XrayNetwork.GRPC).contains(xrayConfig.getNetwork())) {
                throw new IllegalArgumentException("REALITY requires RAW/TCP or gRPC transport.".toString());
            }
        }
    }

    /**
     * Both values are trimmed, and blank counts as absent, so SlowDNS is all-or-nothing: neither
     * gives null, and exactly one throws.
     */
    public static SlowDnsConfig buildSlowDnsConfig(String nameserverText, String publicKeyText, XrayConfig xrayConfig) {
        String trimmedNameserver;
        String nameserver;
        if (nameserverText != null && (trimmedNameserver = StringsKt.trim(nameserverText).toString()) != null) {
            nameserver = StringsKt.isBlank(trimmedNameserver) ? null : trimmedNameserver;
        } else {
            nameserver = null;
        }
        String trimmedPublicKey;
        String publicKey;
        if (publicKeyText != null && (trimmedPublicKey = StringsKt.trim(publicKeyText).toString()) != null) {
            publicKey = StringsKt.isBlank(trimmedPublicKey) ? null : trimmedPublicKey;
        } else {
            publicKey = null;
        }
        if (nameserver == null && publicKey == null) {
            return null;
        }
        if (nameserver == null || publicKey == null) {
            throw new IllegalArgumentException("SlowDNS link needs both slowdns and slowdnskey.".toString());
        }
        // Checks run in order, domain before key before the Xray compatibility check, so the first
        // failing rule decides the message.
        if (!TunnelHelpers.isValidDomain(nameserver)) {
            throw new IllegalArgumentException("SlowDNS link has an invalid nameserver domain.".toString());
        }
        if (!TunnelHelpers.isValidSlowDnsPublicKey(publicKey)) {
            throw new IllegalArgumentException("SlowDNS link has an invalid public key.".toString());
        }
        // A non-null result is an error message and is thrown as is.
        String checkXrayForSlowDns = TunnelHelpers.checkXrayForSlowDns(xrayConfig);
        if (checkXrayForSlowDns != null) {
            throw new IllegalArgumentException(checkXrayForSlowDns.toString());
        }
        return new SlowDnsConfig("1.1.1.1", nameserver, publicKey, com.braroro.app.data.model.SlowDnsRecordType.AUTO);
    }

    /**
     * Numbers and booleans come back as their text, JSON null and blank strings as null;
     * getJsonPrimitive throws for a nested object or array, so such values are not silently
     * ignored.
     */
    public static String readJsonString(JsonObject jsonObject, String key) {
        JsonElement jsonElement = (JsonElement) jsonObject.get(key);
        if (jsonElement == null) {
            return null;
        }
        JsonPrimitive primitive = JsonElementKt.getJsonPrimitive(jsonElement);
        String content = primitive instanceof JsonNull ? null : primitive.getContent();
        if (content == null) {
            return null;
        }
        String trimmed = StringsKt.trim(content).toString();
        if (trimmed == null || StringsKt.isBlank(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Keys are tried in the given order, and the first non-blank value wins, so the order of
     * aliases sets priority.
     */
    public static String readFirstJsonString(JsonObject jsonObject, String... keys) {
        for (String key : keys) {
            String value = readJsonString(jsonObject, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tri-state: "1", "true", "yes" and "0", "false", "no" (words in any case) map to a Boolean,
     * and anything else, including null, returns null so callers can apply their own default.
     */
    public static Boolean parseFlexibleBoolean(String value) {
        if (value != null) {
            if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
                return Boolean.TRUE;
            }
            if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static XrayNetwork parseNetwork(String value) {
        String trimmed;
        String lowerCase;
        if (value != null && (trimmed = StringsKt.trim(value).toString()) != null) {
            lowerCase = trimmed.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = null;
        }
        // A missing transport defaults to WebSocket rather than failing.
        if (lowerCase == null) {
            return XrayNetwork.WS;
        }
        switch (lowerCase) {
            case "":
            case "ws":
            case "websocket":
                return XrayNetwork.WS;
            case "tcp":
            case "raw":
                return XrayNetwork.RAW;
            case "grpc":
                return XrayNetwork.GRPC;
            case "xhttp":
            case "splithttp":
                return XrayNetwork.XHTTP;
            case "httpupgrade":
                return XrayNetwork.HTTPUPGRADE;
            default:
                // Any transport name outside the listed aliases is rejected, e.g. "kcp" or "quic".
                throw new IllegalStateException(("Unsupported Xray network: " + value).toString());
        }
    }

    /**
     * Case-insensitive after trimming; a missing value means no TLS, and an unknown value throws.
     */
    public static TlsMode parseTlsMode(String value) {
        String trimmed;
        String lowerCase;
        if (value != null && (trimmed = StringsKt.trim(value).toString()) != null) {
            lowerCase = trimmed.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = null;
        }
        if (lowerCase == null) {
            return TlsMode.NONE;
        }
        switch (lowerCase) {
            case "none":
            case "":
                return TlsMode.NONE;
            case "tls":
                return TlsMode.TLS;
            case "reality":
                return TlsMode.REALITY;
        }
        throw new IllegalStateException(("Unsupported Xray transport security: " + value).toString());
    }

    // Returns the input unchanged when it cannot be decoded.
    public static String urlDecode(String value) {
        Object decoded;
        try {
            decoded = URLDecoder.decode(value, Charsets.UTF_8.name());
        } catch (Throwable e) {
            decoded = kotlin.ResultKt.createFailure(e);
        }
        return (String) (!(decoded instanceof kotlin.Result.Failure) ? decoded : value);
    }

    /**
     * Each key is matched case-insensitively by scanning all entries, and the first match in map
     * order wins. If that value is blank, the next key is tried rather than another entry with the
     * same key.
     */
    public static String firstMapValue(Map map, String... keys) {
        for (String key : keys) {
            Map.Entry entry = null;
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry candidate = (Map.Entry) iterator.next();
                if (StringsKt.equals((String) candidate.getKey(), key, true)) {
                    entry = candidate;
                    break;
                }
            }
            String value = entry != null ? (String) entry.getValue() : null;
            if (value != null && !StringsKt.isBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
