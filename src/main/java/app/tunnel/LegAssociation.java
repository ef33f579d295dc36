/*
 * Immutable triple tying a load-balance leg to its upstream host string and a SOCKS UDP
 * association, compared by value over all three fields.
 */
package app.tunnel;

import java.util.Objects;

/** A load-balance leg paired with its upstream host and association. */
public final class LegAssociation {
    public final LoadBalanceLeg leg;
    public final String upstreamHost;
    public final SocksUdpAssociation association;

    public LegAssociation(LoadBalanceLeg leg, String upstreamHost, SocksUdpAssociation association) {
        this.leg = leg;
        this.upstreamHost = upstreamHost;
        this.association = association;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LegAssociation)) return false;
        LegAssociation that = (LegAssociation) other;
        if (!Objects.equals(this.leg, that.leg)) return false;
        if (!Objects.equals(this.upstreamHost, that.upstreamHost)) return false;
        if (!Objects.equals(this.association, that.association)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (((this.leg.hashCode() * 31) + this.upstreamHost.hashCode()) * 31) + this.association.hashCode();
    }

    @Override
    public String toString() {
        return "LegAssociation(leg=" + this.leg + ", upstreamHost=" + this.upstreamHost + ", association=" + this.association + ")";
    }
}
