/*
 * Host and port value pair; the host is null-checked on construction, the port is stored without a
 * range check, and equality needs the same host text and port number.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyEndpoint {
    public final String host;
    public final int port;

    public ProxyEndpoint(String host, int port) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProxyEndpoint)) {
            return false;
        } else {
            ProxyEndpoint that = (ProxyEndpoint) other;
            if (!Intrinsics.areEqual(this.host, that.host)) {
                return false;
            } else {
                return this.port == that.port;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines as host hash times 31 plus port, so ("a", 80) gives 97 × 31 + 80 = 3087.
        int result = this.host.hashCode() * 31;
        return result + Integer.hashCode(this.port);
    }

    @Override
    public final String toString() {
        return "ProxyEndpoint(host=" + this.host + ", port=" + this.port + ")";
    }
}
