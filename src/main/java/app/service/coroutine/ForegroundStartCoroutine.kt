/*
 * Extensions on TunnelForegroundService: one hands tunnel state emissions from the tunnel manager
 * to the service, the other starts the tunnel from a stored intent.
 */
package app.service.coroutine

import com.braroro.app.service.TunnelForegroundService
import app.AppServices
import app.tunnel.TunnelHelpers

suspend fun TunnelForegroundService.observeTunnelStatus() {
    AppServices.tunnelManager.state.collect { tunnelState ->
        onTunnelStateChanged(tunnelState)
    }
}

suspend fun TunnelForegroundService.startForegroundService() {
    val intent = loadStartIntent()
    // With no stored intent, an error is logged, the notification is removed and the service stops
    // itself.
    if (intent == null) {
        AppServices.logManager.logError("No profile to start. Open BraroRo and connect once.")
        removeForegroundNotification()
        stopSelf()
        return
    }

    TunnelHelpers.startServiceCompat(
        this,
        intent
    )
}
