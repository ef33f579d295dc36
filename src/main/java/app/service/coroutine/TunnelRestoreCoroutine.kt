/*
 * Restores a tunnel for TunnelForegroundService. It resolves a config id from several sources, can
 * fall back to restarting a stored load-balance group, then resets the service's reconnect and
 * error state, records the config as active and connects, scheduling a retry or stopping on
 * failure.
 */
package app.service.coroutine

import android.content.SharedPreferences
import com.braroro.app.service.TunnelForegroundService
import app.AppServices
import util.ServiceIntents
import app.tunnel.ErrorMessageFilter
import app.tunnel.TunnelHelpers
import app.tunnel2.TunnelFailure

suspend fun TunnelForegroundService.restoreTunnel(
    configId: String?,
    clearStopRequestedFlag: Boolean
) {
    // First non-null wins: the argument, the service's currentConfigId, the manager's active
    // config, then the session store's q(); if all are null, config stays null.
    val resolvedConfigId = configId
        ?: currentConfigId
        ?: AppServices.tunnelManager.state.value.activeConfigId
        ?: AppServices.tunnelSessionStore.q()
    var config = resolvedConfigId?.let { AppServices.configRepository.findConfig(it) }
    // The group fallback applies only when clearStopRequestedFlag is true and no config was found;
    // a blank stored group id counts as missing.
    if (config == null && clearStopRequestedFlag) {
        val group = (AppServices.tunnelSessionStore.h as SharedPreferences)
            .getString("active_load_balance_group_id", null)
            ?.takeIf { it.isNotBlank() }
            ?.let { AppServices.loadBalanceGroupRepository.findGroup(it) }
        if (group != null) {
            AppServices.logManager.logInfo("Tunnel process was restored. Reconnecting the active config.")
            TunnelHelpers.startServiceCompat(this, ServiceIntents.buildLoadBalanceStartIntent(this, group.id))
            return
        }
    }

    // With neither a config nor a group, session data is cleared through r() and the service stops
    // itself.
    if (config == null) {
        AppServices.tunnelSessionStore.r()
        AppServices.logManager.logError("Config not found.")
        resetConnectionState()
        removeForegroundNotification()
        stopSelf()
        return
    }

    // Clears the flags that stopTunnelMonitor sets, so monitoring can act again for this config.
    stopRequested = false
    reconnectPending = false
    pendingError = null
    pendingErrorDetail = null
    resetTrafficStats()
    AppServices.tunnelManager.connectToHost(config.name)
    AppServices.lanShareManager.stopSharing()
    AppServices.loadBalanceManager.stop()
    reconnectAttempts = 0
    pendingReconnectReason = null
    // The stored group id is removed, so a later restore that finds no config cannot fall back to
    // that group; commit() writes synchronously before connecting.
    currentConfigId = config.id
    (AppServices.tunnelSessionStore.h as SharedPreferences).edit()
        .putString("active_config_id", config.id)
        .remove("active_load_balance_group_id")
        .commit()
    if (clearStopRequestedFlag) {
        AppServices.logManager.logInfo("Tunnel process was restored. Reconnecting the active config.")
    }

    // Only a TunnelFailure result is handled; any other result leaves things as connectConfig left
    // them.
    when (val result = connectConfig(config, keepProxyRunning = false)) {
        is TunnelFailure -> {
            recordFailure(result.technicalMessage)
            // Failures whose technical message passes isSafeForUser get a reconnect with the
            // generic text; others go to stopAfterFailure without a retry.
            if (ErrorMessageFilter.isSafeForUser(result.technicalMessage)) {
                scheduleReconnect(
                    errorMessage = "Connection failed",
                    allowEdgePrompt = true,
                    delayMs = null
                )
            } else {
                stopAfterFailure()
            }
        }
        else -> Unit
    }
}
