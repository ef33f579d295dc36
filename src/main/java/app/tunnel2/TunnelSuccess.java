/*
 * Successful tunnel outcome describing the mode, the optional SOCKS endpoint, and routing and DNS
 * flags, with value equality over all seven fields. The four-argument constructor fills defaults
 * from a bit mask.
 */
package app.tunnel2;

public final class TunnelSuccess extends TunnelResult {
    public final String mode;
    public final String socksHost;
    public final Integer socksPort;
    public final boolean canRouteDeviceTraffic;
    public final String socksUdpMode;
    public final boolean preferMappedDns;
    public final boolean excludeAppTrafficFromVpn;

    public TunnelSuccess(String mode, String socksHost, Integer socksPort, boolean canRouteDeviceTraffic, String socksUdpMode, boolean preferMappedDns, boolean excludeAppTrafficFromVpn) {
        // mode and socksUdpMode must be non-null; socksHost and socksPort may be null for results
        // that expose no SOCKS endpoint.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socksUdpMode, "socksUdpMode");
        this.mode = mode;
        this.socksHost = socksHost;
        this.socksPort = socksPort;
        this.canRouteDeviceTraffic = canRouteDeviceTraffic;
        this.socksUdpMode = socksUdpMode;
        this.preferMappedDns = preferMappedDns;
        this.excludeAppTrafficFromVpn = excludeAppTrafficFromVpn;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TunnelSuccess) {
                TunnelSuccess other = (TunnelSuccess) obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(mode, other.mode) 
                    && kotlin.jvm.internal.Intrinsics.areEqual(socksHost, other.socksHost)
                    && kotlin.jvm.internal.Intrinsics.areEqual(socksPort, other.socksPort)
                    && canRouteDeviceTraffic == other.canRouteDeviceTraffic
                    && kotlin.jvm.internal.Intrinsics.areEqual(socksUdpMode, other.socksUdpMode)
                    && preferMappedDns == other.preferMappedDns 
                    && excludeAppTrafficFromVpn == other.excludeAppTrafficFromVpn) 
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. A null host or port adds 0,
        // and each boolean adds Boolean.hashCode, which is 1231 for true and 1237 for false.
        int modeHash = mode.hashCode() * 31;
        String host = socksHost;
        int hc = (modeHash + (host == null ? 0 : host.hashCode())) * 31;
        Integer port = socksPort;
        int withPort = (hc + (port != null ? port.hashCode() : 0)) * 31;
        int withRoute = (Boolean.hashCode(canRouteDeviceTraffic) + withPort) * 31;
        int withUdpMode = (socksUdpMode.hashCode() + withRoute) * 31;
        int withDns = (Boolean.hashCode(preferMappedDns) + withUdpMode) * 31;
        return Boolean.hashCode(excludeAppTrafficFromVpn) + withDns;
    }

    @Override
    public final String toString() {
        return "Success(mode=" + mode + ", socksHost=" + socksHost + ", socksPort=" + socksPort + ", canRouteDeviceTraffic=" + canRouteDeviceTraffic + ", socksUdpMode=" + socksUdpMode + ", preferMappedDns=" + preferMappedDns + ", excludeAppTrafficFromVpn=" + excludeAppTrafficFromVpn + ")";
    }

    public TunnelSuccess(String mode, Integer socksPort, boolean canRouteDeviceTraffic, final int mask) {
        // Only bits 2, 4, 8 and 64 are read. Bit 2 drops the loopback host, 4 drops the port, 8
        // forces canRouteDeviceTraffic false, and 64 clears excludeAppTrafficFromVpn; socksUdpMode
        // is always "udp" and preferMappedDns false. Mask 126 sets all four bits, giving no host
        // or port, no device routing and no app exclusion.
        this(mode, (mask & 2) != 0 ? null : "127.0.0.1", (mask & 4) != 0 ? null : socksPort, (mask & 8) != 0 ? false : canRouteDeviceTraffic, "udp", false, (mask & 64) == 0);
    }
}
