/*
 * Groups an Android Network with its capabilities, optional link properties and a transport label,
 * comparing and hashing all four fields.
 */
package app.tunnel;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class PhysicalNetwork {
    public final Network network;
    public final NetworkCapabilities capabilities;
    /**
     * May be null; equals compares it null-safely and hashCode counts null as 0.
     */
    public final LinkProperties linkProperties;
    public final TransportLabel transport;

    public PhysicalNetwork(Network network, NetworkCapabilities networkCapabilities, LinkProperties linkProperties, TransportLabel transportLabel) {
        this.network = network;
        this.capabilities = networkCapabilities;
        this.linkProperties = linkProperties;
        this.transport = transportLabel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhysicalNetwork)) {
            return false;
        }
        PhysicalNetwork physicalNetwork = (PhysicalNetwork) obj;
        // Two instances are equal only when all four fields are equal, so a capability change on
        // the same Network makes them unequal.
        if (Intrinsics.areEqual(this.network, physicalNetwork.network) && Intrinsics.areEqual(this.capabilities, physicalNetwork.capabilities) && Intrinsics.areEqual(this.linkProperties, physicalNetwork.linkProperties) && Intrinsics.areEqual(this.transport, physicalNetwork.transport)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields with the 31 multiplier; network, capabilities and
        // transport are dereferenced directly, so a null in any of them throws here.
        int iHashCode = ((this.network.hashCode() * 31) + this.capabilities.hashCode()) * 31;
        LinkProperties linkProperties = this.linkProperties;
        return ((iHashCode + (linkProperties == null ? 0 : linkProperties.hashCode())) * 31) + this.transport.hashCode();
    }

    @Override
    public final String toString() {
        return "PhysicalNetwork(network=" + this.network + ", capabilities=" + this.capabilities + ", linkProperties=" + this.linkProperties + ", transport=" + this.transport + ")";
    }
}
