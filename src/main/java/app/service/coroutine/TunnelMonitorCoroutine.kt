/*
 * Monitoring coroutines for TunnelForegroundService: one reacts to network changes by scheduling
 * reconnects, one tears down every monitoring job, session value and the service itself, and one
 * refreshes latency on an IO thread while a given config stays connected. They share the service's
 * stopRequested flag, job handles and lastNetworkKey.
 */
package app.service.coroutine

import com.braroro.app.service.TunnelForegroundService
import app.AppServices
import app.tunnel.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun TunnelForegroundService.monitorNetworkOnce(reconnectMessage: String?) {
    // Each check waits 2 seconds first, so a caller that loops on this function samples the
    // network about once every 2 s.
    delay(2_000L)
    val network = currentNetworkKey()
    // Only a change of network key leads to any action; an unchanged key, including null staying
    // null, returns without touching state.
    if (network == lastNetworkKey) {
        return
    }

    lastNetworkKey = network
    val currentState = AppServices.tunnelManager.state.value
    // Losing the network schedules a reconnect only from CONNECTED or RECONNECTING, with delayMs
    // null; gaining or switching networks also retries from FAILED, after 1.5 s.
    if (network == null) {
        if (
            currentState.status == ConnectionState.CONNECTED ||
            currentState.status == ConnectionState.RECONNECTING
        ) {
            AppServices.logManager.logInfo("Network disconnected. Waiting for an active network.")
            scheduleReconnect(
                errorMessage = "Network disconnected",
                allowEdgePrompt = true,
                delayMs = null
            )
        }
    } else if (
        currentState.status == ConnectionState.CONNECTED ||
        currentState.status == ConnectionState.RECONNECTING ||
        currentState.status == ConnectionState.FAILED
    ) {
        // reconnectMessage may be null and is passed through unchanged as the error message.
        scheduleReconnect(
            errorMessage = reconnectMessage,
            allowEdgePrompt = true,
            delayMs = 1_500L
        )
    }
}

suspend fun TunnelForegroundService.stopTunnelMonitor(logMessage: String?) {
    // Set first, so a pingTunnelStatus call still in its delay returns without refreshing once it
    // wakes.
    stopRequested = true
    reconnectPending = false
    unregisterNetworkCallback()
    if (logMessage != null) {
        AppServices.logManager.logInfo(logMessage)
    }

    // Each job is cancelled and its handle cleared, so later code sees null handles rather than
    // finished jobs.
    statusJob?.cancel(null)
    statusJob = null
    networkJob?.cancel(null)
    networkJob = null
    reconnectJob?.cancel(null)
    reconnectJob = null
    pingJob?.cancel(null)
    pingJob = null
    healthCheckJob?.cancel(null)
    healthCheckJob = null
    timeoutJob?.cancel(null)
    timeoutJob = null

    pendingError = null
    pendingErrorDetail = null
    resetTrafficStats()
    AppServices.tunnelSessionStore.r()
    pendingReconnectReason = null
    reconnectAttempts = 0
    AppServices.tunnelManager.disconnect()
    resetConnectionState()
    AppServices.lanShareManager.stopSharing()
    unregisterReceivers()
    removeForegroundNotification()
    stopSelf()
}

suspend fun TunnelForegroundService.pingTunnelStatus(configId: String) {
    // After a 250 ms wait, the stop flag, connection status, config id and network are all checked
    // before any work.
    delay(250L)
    if (stopRequested) {
        return
    }

    val currentState = AppServices.tunnelManager.state.value
    // Skips when not CONNECTED, when another config is active, or with no network; for example a
    // ping for config A does nothing once config B is connected.
    if (
        currentState.status != ConnectionState.CONNECTED ||
        currentState.activeConfigId != configId ||
        currentNetworkKey() == null
    ) {
        return
    }

    // refreshLatency runs on Dispatchers.IO with the state snapshot read above, not a fresh read.
    withContext(
        Dispatchers.IO
    ) {
        refreshLatency(currentState)
    }
}
