/*
 * Suspending wrapper that passes one config's full set of connection options straight to
 * TunnelVpnService.connectTunnelWithOptions, in the same argument order, adding no checks,
 * defaults or extra handling of its own.
 */
package app.service.coroutine

import com.braroro.app.service.TunnelVpnService

suspend fun connectTunnelWithOptionsCoroutine(
    service: TunnelVpnService,
    configId: String,
    hasProfile: Boolean,
    host: String,
    tunnelPort: Int,
    domain: String,
    token: String,
    poolType: String,
    poolEnabled: Boolean,
    useDeviceId: Boolean,
    mtu: Int
) {
    TunnelVpnService.connectTunnelWithOptions(
        service,
        configId,
        hasProfile,
        host,
        tunnelPort,
        domain,
        token,
        poolType,
        poolEnabled,
        useDeviceId,
        mtu
    )
}
