/*
 * Describes a target for automatic pings (host, optional port, optional scheme flag and a path)
 * and renders host and port in two textual forms. authority() appends the port whenever one is
 * set. hostHeader() drops the port when it equals the scheme default that isSecure() derives, so
 * an unset port never appears there.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AutoPingDestination {
    public final String host;
    public final Integer port;
    public final Boolean secure;
    public final String path;

    public AutoPingDestination(String host, Integer port, Boolean secure, String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.path = path;
    }

    /**
     * Wraps a host containing a colon in brackets and appends the port only when one is set; e.g.
     * host ::1 with port 8080 gives [::1]:8080, and with no port just [::1].
     */
    public final String authority() {
        String str;
        String host = this.host;
        // IPv6 literals need brackets
        if (StringsKt.contains(host, ':', false)) {
            str = "[" + host + "]";
        } else {
            str = host;
        }
        Integer num = this.port;
        if (num == null) {
            return str;
        }
        return str + ":" + num;
    }

    public final String hostHeader() {
        String host = this.host;
        if (StringsKt.contains(host, ':', false)) {
            host = "[" + host + "]";
        }
        // The port is left out when it is the scheme's default
        int i = isSecure() ? 443 : 80;
        Integer num = this.port;
        // An unset port takes the default, so it always matches i and the bare host is returned.
        // Example: secure unset with port 443 makes isSecure() true and the default 443, so the
        // result is the host only; port 8443 with secure unset gives default 80 and host:8443.
        int intValue = num != null ? num.intValue() : isSecure() ? 443 : 80;
        return intValue == i ? host : host + ":" + intValue;
    }

    /**
     * An explicit secure flag wins even when it contradicts the port; without one, only port 443
     * counts as secure.
     */
    public final boolean isSecure() {
        Boolean bool = this.secure;
        if (bool != null) {
            return bool.booleanValue();
        }
        Integer num = this.port;
        return num != null && num.intValue() == 443;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutoPingDestination)) {
            return false;
        }
        AutoPingDestination autoPingDestination = (AutoPingDestination) obj;
        return Intrinsics.areEqual(this.host, autoPingDestination.host) && Intrinsics.areEqual(this.port, autoPingDestination.port) && Intrinsics.areEqual(this.secure, autoPingDestination.secure) && Intrinsics.areEqual(this.path, autoPingDestination.path);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with the multiplier 31 in declaration order, with a null port or
        // flag contributing 0, matching the fields equals compares.
        int hashCode = this.host.hashCode() * 31;
        Integer num = this.port;
        int withPort = (hashCode + (num == null ? 0 : num.hashCode())) * 31;
        Boolean bool = this.secure;
        int withSecure = (withPort + (bool != null ? bool.hashCode() : 0)) * 31;
        return this.path.hashCode() + withSecure;
    }

    @Override
    public final String toString() {
        return "AutoPingDestination(host=" + this.host + ", port=" + this.port + ", secure=" + this.secure + ", path=" + this.path + ")";
    }
}
