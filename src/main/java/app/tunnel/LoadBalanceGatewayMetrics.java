/*
 * Wraps a map from leg key to that leg's metrics, with equality and hashing delegated to the map.
 */
package app.tunnel;

import java.util.LinkedHashMap;

/** Metrics of the Load Balance gateway, keyed per leg. */
public final class LoadBalanceGatewayMetrics {
    public final LinkedHashMap<String, LoadBalanceLegMetrics> perLeg;

    public LoadBalanceGatewayMetrics(LinkedHashMap<String, LoadBalanceLegMetrics> perLeg) {
        this.perLeg = perLeg;
    }

    public boolean equals(Object other) {
        // Map equality ignores entry order, so two instances whose maps hold the same pairs in
        // different orders are equal.
        if (this != other) {
            return (other instanceof LoadBalanceGatewayMetrics) && this.perLeg.equals(((LoadBalanceGatewayMetrics) other).perLeg);
        }
        return true;
    }

    public int hashCode() {
        return this.perLeg.hashCode();
    }

    public String toString() {
        return "LoadBalanceGatewayMetrics(perLeg=" + this.perLeg + ")";
    }
}
