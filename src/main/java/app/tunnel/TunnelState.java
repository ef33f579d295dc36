/*
 * Immutable snapshot of one tunnel session: connection status, the active config's id and name,
 * connect time, upload and download byte counts, engine mode, SOCKS host and port, two routing
 * flags and the last error. Changes are made by building new instances, either through copy, which
 * keeps fields chosen by a bit mask, or through the short constructor, which fills defaults.
 * isActive groups the three statuses that count as running, and equals, hashCode and toString
 * cover all twelve fields.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelState {

    /**
     * The only field the constructor checks for null; every other reference field may be null.
     */
    public final ConnectionState status;
    public final String activeConfigId;
    public final String activeConfigName;
    public final Long connectedAtMillis;
    /**
     * Part of equality, so a state whose counters moved is a different value even when nothing
     * else changed.
     */
    public final long uploadBytes;
    public final long downloadBytes;
    public final String engineMode;
    public final String socksHost;
    public final Integer socksPort;
    public final boolean canRouteDeviceTraffic;
    public final boolean excludeAppTrafficFromVpn;
    public final String lastError;

    public TunnelState(ConnectionState status, String activeConfigId, String activeConfigName, Long connectedAtMillis,
            long uploadBytes, long downloadBytes, String engineMode, String socksHost, Integer socksPort,
            boolean canRouteDeviceTraffic, boolean excludeAppTrafficFromVpn, String lastError) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
        this.activeConfigId = activeConfigId;
        this.activeConfigName = activeConfigName;
        this.connectedAtMillis = connectedAtMillis;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.engineMode = engineMode;
        this.socksHost = socksHost;
        this.socksPort = socksPort;
        this.canRouteDeviceTraffic = canRouteDeviceTraffic;
        this.excludeAppTrafficFromVpn = excludeAppTrafficFromVpn;
        this.lastError = lastError;
    }

    // Each set bit in mask keeps the matching value of state instead of the given argument.
    public static TunnelState copy(TunnelState state, ConnectionState status, Long connectedAtMillis, long uploadBytes,
            long downloadBytes, String engineMode, String socksHost, Integer socksPort, boolean canRouteDeviceTraffic,
            boolean excludeAppTrafficFromVpn, String lastError, int mask) {
        // Bit 1 keeps status; bits 0x8 through 0x800 keep the remaining fields in declaration
        // order. Example: mask 0xFF8 keeps everything but status, so passing CONNECTED changes
        // only that; mask 0 takes every argument as given.
        ConnectionState newStatus = (mask & 1) != 0 ? state.status : status;
        // Config id and name always come from state; copy has no parameter or bit for them, so it
        // can never change the active config.
        String newConfigId = state.activeConfigId;
        String newConfigName = state.activeConfigName;
        Long newConnectedAt = (mask & 0x8) != 0 ? state.connectedAtMillis : connectedAtMillis;
        long newUpload = (mask & 0x10) != 0 ? state.uploadBytes : uploadBytes;
        long newDownload = (mask & 0x20) != 0 ? state.downloadBytes : downloadBytes;
        String newEngineMode = (mask & 0x40) != 0 ? state.engineMode : engineMode;
        String newSocksHost = (mask & 0x80) != 0 ? state.socksHost : socksHost;
        Integer newSocksPort = (mask & 0x100) != 0 ? state.socksPort : socksPort;
        boolean newCanRoute = (mask & 0x200) != 0 ? state.canRouteDeviceTraffic : canRouteDeviceTraffic;
        boolean newExclude = (mask & 0x400) != 0 ? state.excludeAppTrafficFromVpn : excludeAppTrafficFromVpn;
        String newLastError = (mask & 0x800) != 0 ? state.lastError : lastError;
        // A new instance is returned and state is left as it was.
        return new TunnelState(newStatus, newConfigId, newConfigName, newConnectedAt, newUpload, newDownload,
                newEngineMode, newSocksHost, newSocksPort, newCanRoute, newExclude, newLastError);
    }

    /**
     * DISCONNECTED and any other status not listed return false.
     */
    public final boolean isActive() {
        return this.status == ConnectionState.CONNECTING || this.status == ConnectionState.CONNECTED || this.status == ConnectionState.RECONNECTING;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TunnelState)) {
            return false;
        }
        TunnelState other = (TunnelState) o;
        // Status is an enum, compared by identity.
        if (status != other.status) {
            return false;
        }
        if (!Intrinsics.areEqual(activeConfigId, other.activeConfigId)) {
            return false;
        }
        if (!Intrinsics.areEqual(activeConfigName, other.activeConfigName)) {
            return false;
        }
        if (!Intrinsics.areEqual(connectedAtMillis, other.connectedAtMillis)) {
            return false;
        }
        if (uploadBytes != other.uploadBytes) {
            return false;
        }
        if (downloadBytes != other.downloadBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(engineMode, other.engineMode)) {
            return false;
        }
        if (!Intrinsics.areEqual(socksHost, other.socksHost)) {
            return false;
        }
        if (!Intrinsics.areEqual(socksPort, other.socksPort)) {
            return false;
        }
        if (canRouteDeviceTraffic != other.canRouteDeviceTraffic) {
            return false;
        }
        if (excludeAppTrafficFromVpn != other.excludeAppTrafficFromVpn) {
            return false;
        }
        return Intrinsics.areEqual(lastError, other.lastError);
    }

    @Override
    public final int hashCode() {
        // 31-multiplier fold in field order with null fields contributing 0, so it agrees with
        // equals.
        int result = status.hashCode() * 31;
        result = (result + (activeConfigId == null ? 0 : activeConfigId.hashCode())) * 31;
        result = (result + (activeConfigName == null ? 0 : activeConfigName.hashCode())) * 31;
        result = (result + (connectedAtMillis == null ? 0 : connectedAtMillis.hashCode())) * 31;
        result = (Long.hashCode(uploadBytes) + result) * 31;
        result = (Long.hashCode(downloadBytes) + result) * 31;
        result = (result + (engineMode == null ? 0 : engineMode.hashCode())) * 31;
        result = (result + (socksHost == null ? 0 : socksHost.hashCode())) * 31;
        result = (result + (socksPort == null ? 0 : socksPort.hashCode())) * 31;
        result = (Boolean.hashCode(canRouteDeviceTraffic) + result) * 31;
        result = (Boolean.hashCode(excludeAppTrafficFromVpn) + result) * 31;
        return result + (lastError != null ? lastError.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "TunnelState(status=" + status + ", activeConfigId=" + activeConfigId + ", activeConfigName="
                + activeConfigName + ", connectedAtMillis=" + connectedAtMillis + ", uploadBytes=" + uploadBytes
                + ", downloadBytes=" + downloadBytes + ", engineMode=" + engineMode + ", socksHost=" + socksHost
                + ", socksPort=" + socksPort + ", canRouteDeviceTraffic=" + canRouteDeviceTraffic
                + ", excludeAppTrafficFromVpn=" + excludeAppTrafficFromVpn + ", lastError=" + lastError + ")";
    }

    // Bits 1, 2 and 4 of mask select the defaults for status, activeConfigId and activeConfigName.
    public TunnelState(ConnectionState status, String activeConfigId, String activeConfigName, int mask) {
        // Everything after the name is fixed: no connect time, zero byte counts, null engine,
        // SOCKS and error fields, and both flags false. Example: mask 7 yields a DISCONNECTED
        // state with no config whatever the arguments; mask 6 keeps the given status.
        this((mask & 1) != 0 ? ConnectionState.DISCONNECTED : status, (mask & 2) != 0 ? null : activeConfigId, (mask & 4) != 0 ? null : activeConfigName, null, 0L, 0L, null, null, null, false, false, null);
    }
}
