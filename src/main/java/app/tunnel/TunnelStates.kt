package app.tunnel

/**
 * Kotlin callers build and copy TunnelState with named arguments; these forward to the Java
 * constructor. A new state starts DISCONNECTED with nothing set; copy keeps every value not named.
 */
fun TunnelState(
    status: ConnectionState = ConnectionState.DISCONNECTED,
    activeConfigId: String? = null,
    activeConfigName: String? = null
): TunnelState = TunnelState(status, activeConfigId, activeConfigName, 0)

fun TunnelState.copy(
    status: ConnectionState = this.status,
    activeConfigId: String? = this.activeConfigId,
    activeConfigName: String? = this.activeConfigName,
    connectedAt: Long? = this.connectedAtMillis,
    uploadBytes: Long = this.uploadBytes,
    downloadBytes: Long = this.downloadBytes,
    mode: String? = this.engineMode,
    socksHost: String? = this.socksHost,
    socksPort: Int? = this.socksPort,
    canRouteDeviceTraffic: Boolean = this.canRouteDeviceTraffic,
    excludeAppTrafficFromVpn: Boolean = this.excludeAppTrafficFromVpn,
    lastError: String? = this.lastError
): TunnelState = TunnelState(
    status, activeConfigId, activeConfigName, connectedAt, uploadBytes, downloadBytes, mode, socksHost,
    socksPort, canRouteDeviceTraffic, excludeAppTrafficFromVpn, lastError
)

