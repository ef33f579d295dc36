/*
 * Host and port of a UDP gateway, with value equality over both fields; host must not be null.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class UdpGatewayEndpoint {
    public final String host;
    public final int port;

    public UdpGatewayEndpoint(String host, int port) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpGatewayEndpoint)) {
            return false;
        }
        UdpGatewayEndpoint udpGatewayEndpoint = (UdpGatewayEndpoint) other;
        return Intrinsics.areEqual(this.host, udpGatewayEndpoint.host) && this.port == udpGatewayEndpoint.port;
    }

    @Override
    public final int hashCode() {
        // The hash is host hash times 31 plus the port. For example, a host hash of 2 and port 53
        // give 115.
        return Integer.hashCode(this.port) + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "UdpGatewayEndpoint(host=" + this.host + ", port=" + this.port + ')';
    }
}
