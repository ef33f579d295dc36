/*
 * Reconnects a dropped tunnel as a coroutine. run reads the settings once and records which saved
 * connection the service was using. It then marks the service as reconnecting and hands over to
 * runReconnectLoop. Each pass of the loop waits for a network, sleeps, checks the timeout window
 * and retries through the matching TunnelForegroundService connect helper. The window is measured
 * from service.reconnectStartedAt, which run, the loop and isReconnectDue all read. run must come
 * before runReconnectLoop, because the loop reads the lateinit settings and the saved fields that
 * run fills.
 */
package app.service.coroutine

import com.braroro.app.data.model.AppSettings
import com.braroro.app.service.TunnelForegroundService
import app.AppServices
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import app.data.store.ServerProbeResult
import app.tunnel2.TunnelResult
import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelSuccess
import app.tunnel.ErrorMessageFilter
import app.tunnel.ConnectionState

/**
 * Reconnects a dropped tunnel: waits for a network, retries the saved connection and gives up
 * once the reconnect timeout has run out or the failure is not retryable.
 */
class ReconnectLoop(
    private val checkAutoReconnect: Boolean,
    private val service: TunnelForegroundService,
    private val profileKey: String,
    lastAttemptMillis: Long?,
) {
    private lateinit var settings: AppSettings
    /**
     * Which saved field is non-null picks the connect path: the LAN client config wins, then the
     * load-balance profile, then a config looked up by tunnelId.
     */
    private var savedConfig: LanClientConnection? = null
    private var savedProfile: LoadBalanceConnection? = null
    private var tunnelName: String? = null
    private var tunnelId: String? = null
    /**
     * This delay applies to the first attempt only and is cleared after one use, so later attempts
     * use the settings delay; a value of 0 starts the first attempt at once.
     */
    private var pendingDelayMillis: Long? = lastAttemptMillis
    /**
     * This is the reconnect timeout in minutes, not a retry delay; run fills it from the settings
     * after clamping it to 3..60, so a setting of 90 gives 60.
     */
    private var delayMinutes = 0

    suspend fun run() {
        settings = AppServices.getSettingsRepository().settingsFlow.first()
        // When checkAutoReconnect is set and auto-reconnect is off, nothing is retried, and the
        // tunnel is stopped only if its state is already FAILED.
        if (checkAutoReconnect && !settings.autoReconnect) {
            if (AppServices.getTunnelManager().state.value.status == ConnectionState.FAILED) {
                TunnelForegroundService.stopTunnel(service)
            }
            return
        }

        savedConfig = service.lanClientConnection
        savedProfile = service.loadBalanceConnection
        tunnelName = service.activeConfigName
            ?: AppServices.getTunnelManager().state.value.activeConfigName
        tunnelId = service.currentConfigId
            ?: AppServices.getTunnelManager().state.value.activeConfigId
        // With no LAN config, no load-balance profile and no name there is nothing to reconnect,
        // so the service is left untouched.
        if (savedConfig == null && savedProfile == null && tunnelName == null) return

        service.reconnectInProgress = true
        service.monitorJob?.cancel()
        service.monitorJob = null
        // An existing start time is kept, so a reconnect that starts again still counts against
        // the first window instead of opening a new one.
        if (service.reconnectStartedAt == null) {
            service.reconnectStartedAt = System.currentTimeMillis()
        }

        delayMinutes = settings.effectiveReconnectTimeoutMinutes().coerceIn(3, 60)
        if (isReconnectDue(service, delayMinutes)) {
            TunnelForegroundService.abortReconnect(service, profileKey, delayMinutes)
            return
        }

        service.markReconnecting()
        AppServices.getTunnelManager().reconnect(profileKey)
        runReconnectLoop()
    }

    /**
     * Retries the saved connection until it succeeds, fails for good, the service is stopped
     * or the [delayMinutes] reconnect timeout runs out.
     */
    suspend fun runReconnectLoop() {
        while (!service.stopRequested) {
            TunnelForegroundService.awaitNetwork(service)
            if (service.stopRequested) return

            // Example: a reconnectDelaySeconds of 30 is clamped to 10, giving 10000 ms, and a
            // setting of 0 becomes 1 second.
            val delayMs = pendingDelayMillis ?: (settings.reconnectDelaySeconds.coerceIn(1, 10) * 1000L)
            pendingDelayMillis = null
            if (delayMs > 0L) {
                AppServices.getLogManager().logInfo(
                    "Reconnect attempt ${service.reconnectAttempts + 1} in ${delayMs / 1000L} seconds."
                )
                delay(delayMs)
            } else {
                AppServices.getLogManager().logInfo("Reconnecting now.")
            }

            if (service.stopRequested) return
            // Network lost again: wait for it before the next attempt.
            if (service.activeNetwork() == null) continue

            // The window is checked after the sleep, so a delay that pushed the elapsed time past
            // the timeout aborts before another attempt is counted.
            if (isReconnectDue(service, delayMinutes)) {
                TunnelForegroundService.abortReconnect(service, profileKey, delayMinutes)
                return
            }

            service.reconnectAttempts++

            val dto = savedConfig
            val lbProfile = savedProfile
            val outcome: TunnelResult = if (dto != null) {
                TunnelForegroundService.connectLanClient(service, dto, silent = true)
            } else if (lbProfile != null) {
                TunnelForegroundService.connectLoadBalance(service, lbProfile, silent = true)
            } else {
                // Configs are looked up by id; the name only tells that there was one.
                val configResult = tunnelId?.let { AppServices.getConfigRepository().getConfigResult(it) }
                    ?: ServerProbeResult.Missing
                // Missing ends reconnecting for good, while Failed becomes a TunnelFailure that
                // goes through the same error handling as a failed connect.
                when (configResult) {
                    is ServerProbeResult.Found -> {
                        TunnelForegroundService.connectTunnelConfig(service, configResult.config, silent = true)
                    }

                    ServerProbeResult.Missing -> {
                        AppServices.getTunnelManager().failConnection("Reconnect config not found.")
                        TunnelForegroundService.stopTunnel(service)
                        return
                    }

                    ServerProbeResult.Failed -> {
                        AppServices.getLogManager().logInfo("App storage could not be read. Retrying.")
                        TunnelFailure("App storage could not be read. Retrying.")
                    }
                }
            }

            if (outcome is TunnelSuccess) return
            val failure = outcome as? TunnelFailure ?: return
            val message = failure.technicalMessage
            TunnelForegroundService.recordReconnectError(service, message)
            // A message that ErrorMessageFilter.isSafeForUser rejects ends reconnecting: the
            // connection is failed with that message and the tunnel is stopped. Any other failure
            // loops back for another attempt.
            if (!ErrorMessageFilter.isSafeForUser(message)) {
                AppServices.getTunnelManager().failConnection(message)
                TunnelForegroundService.stopTunnel(service)
                return
            }
        }
    }

    companion object {
        fun isReconnectDue(service: TunnelForegroundService, timeoutMinutes: Int): Boolean {
            // A missing start time counts as now, so the elapsed time is 0 and the window is still
            // open. Example: a 2-minute timeout is clamped to 3 minutes (180000 ms), so a start
            // 200000 ms ago returns true.
            val reconnectStartedAt = service.reconnectStartedAt ?: System.currentTimeMillis()
            val now = System.currentTimeMillis()
            val windowMs = timeoutMinutes.coerceIn(3, 60) * 60_000L
            return (now - reconnectStartedAt) >= windowMs
        }
    }
}
