/*
 * Value pairing a non-null host string with a port. Equality needs both host and port to match.
 * The hash is 31 times the host's hash plus the port; e.g. a host hash of 2 and port 8080 give
 * 8142.
 */
package app.service.coroutine;

import kotlin.jvm.internal.Intrinsics;

public final class LanClientConnection {
    public final String host;
    public final int port;

    public LanClientConnection(String hostAddress, int port) {
        // A null host throws here, so host.hashCode() in hashCode never meets null.
        Intrinsics.checkNotNullParameter(hostAddress, "host");
        this.host = hostAddress;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LanClientConnection)) {
            return false;
        }
        LanClientConnection lanClientConnection = (LanClientConnection) other;
        if (!Intrinsics.areEqual(this.host, lanClientConnection.host)) {
            return false;
        }
        return this.port == lanClientConnection.port;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.port) + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "LanClientConnection(host=" + this.host + ", port=" + this.port + ")";
    }
}
