/*
 * Value holding only the port of the load-balance gateway; the host is fixed, so equality and
 * hashing depend on the port alone.
 */
package app.tunnel;

/** Loopback endpoint of the load-balance gateway. */
public final class LoadBalanceGatewayEndpoint {
    public final int port;

    public LoadBalanceGatewayEndpoint(int port) {
        this.port = port;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof LoadBalanceGatewayEndpoint) && this.port == ((LoadBalanceGatewayEndpoint) other).port) {
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Integer.hashCode(this.port) - 558695901;
    }

    /**
     * The host is a literal in the text, not a field, so it always reads 127.0.0.1.
     */
    public String toString() {
        return "LoadBalanceGatewayEndpoint(host=127.0.0.1, port=" + this.port + ")";
    }
}
