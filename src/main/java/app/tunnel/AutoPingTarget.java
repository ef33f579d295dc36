/*
 * Holds a host and port with value semantics: two instances are equal when both fields match, and
 * the hash and the string form come from the same two fields.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class AutoPingTarget {
    public final String host;
    public final int port;

    public AutoPingTarget(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoPingTarget)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, ((AutoPingTarget) other).host)) {
            return false;
        }
        return this.port == ((AutoPingTarget) other).port;
    }

    @Override
    public final int hashCode() {
        // Equals host hash times 31 plus the port; e.g. a host hash of 10 and port 443 give 310 +
        // 443 = 753.
        return Integer.hashCode(this.port) + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AutoPingTarget(host=" + this.host + ", port=" + this.port + ")";
    }
}
