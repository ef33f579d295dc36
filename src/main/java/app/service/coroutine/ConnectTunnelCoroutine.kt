/*
 * Suspending wrapper that forwards a tunnel connect request and MTU to TunnelVpnService.
 */
package app.service.coroutine

import com.braroro.app.service.TunnelVpnService

suspend fun connectTunnelCoroutine(service: TunnelVpnService, configId: String, mtu: Int) {
    TunnelVpnService.connectTunnel(service, configId, mtu)
}
