/*
 * Value type pairing a host string with a port, with equality and hashing over both fields.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class Target {
    public final String host;
    public final int port;

    public Target(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Target)) {
            return false;
        }
        Target target = (Target) other;
        return Intrinsics.areEqual(this.host, target.host) && this.port == target.port;
    }

    @Override
    public final int hashCode() {
        // The hash is host hash times 31 plus the port. For example, a host hash of 1 and port 80
        // give 111.
        return Integer.hashCode(this.port) + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Target(host=" + this.host + ", port=" + this.port + ')';
    }
}
