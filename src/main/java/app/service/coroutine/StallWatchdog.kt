/*
 * Polls a connected tunnel's traffic counters and probes the tunnel once traffic no longer flows
 * in both directions. Three failed probes in a row without bidirectional flow make it request a
 * reconnect and return. Each pass compares a fresh trafficSnapshot with lastStats. Any pass where
 * the tunnel is not connected, auto-reconnect is off or there is no network resets the counters
 * and waits 30 seconds.
 */
package app.service.coroutine

import android.os.SystemClock
import com.braroro.app.service.TunnelForegroundService
import app.AppServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import app.tunnel2.EngineTrafficStats
import app.tunnel.ConnectionState

/**
 * Watches a connected tunnel and asks the service to reconnect after three failed checks
 * in a row while no traffic moves.
 */
class StallWatchdog(
    private val service: TunnelForegroundService,
) {
    private var stallCount = 0
    private var lastStats: EngineTrafficStats? = null
    /**
     * Holds the monotonic elapsedRealtime of the last pass where traffic advanced; it is null when
     * none has been seen since the last reset.
     */
    private var lastTrafficAt: Long? = null

    suspend fun run() {
        // Waits 20 seconds before taking the first baseline snapshot.
        delay(20_000)
        lastStats = TunnelForegroundService.trafficSnapshot(service)
        while (true) {
            val state = AppServices.getTunnelManager().state.value
            val settings = AppServices.getSettingsRepository().settingsFlow.first()
            if (state.status != ConnectionState.CONNECTED || !settings.autoReconnect ||
                service.activeNetwork() == null
            ) {
                lastStats = TunnelForegroundService.trafficSnapshot(service)
                lastTrafficAt = null
                stallCount = 0
                delay(30_000)
                continue
            }

            // Xray engines are polled every 10 seconds instead of 20 while service.xrayWarmedUp is
            // false.
            val isXray = state.engineMode?.startsWith("xray-", ignoreCase = true) == true
            val stats = TunnelForegroundService.trafficSnapshot(service)
            val flowing = TunnelForegroundService.hasBidirectionalTraffic(service, lastStats, stats)
            val advanced = TunnelForegroundService.hasTrafficAdvanced(service, lastStats, stats)
            val now = SystemClock.elapsedRealtime()
            val trafficAt = if (advanced) now else lastTrafficAt
            lastStats = stats
            lastTrafficAt = trafficAt

            if (flowing) {
                stallCount = 0
                delay(if (isXray && !service.xrayWarmedUp) 10_000L else 20_000L)
                continue
            }

            // Only probe when traffic moved recently; otherwise just keep watching.
            val recentTraffic = trafficAt != null && now - trafficAt <= 60_000L
            if (!advanced && !recentTraffic) {
                stallCount = 0
                delay(30_000)
                continue
            }

            // The probe runs on the IO dispatcher, and state and settings are read again
            // afterwards because they may have changed while it ran.
            val probeOk = withContext(Dispatchers.IO) { service.probeTunnel(state) }
            val stillWatched =
                AppServices.getTunnelManager().state.value.status == ConnectionState.CONNECTED &&
                    AppServices.getSettingsRepository().settingsFlow.first().autoReconnect &&
                    service.activeNetwork() != null
            if (!stillWatched) {
                lastStats = TunnelForegroundService.trafficSnapshot(service)
                stallCount = 0
                delay(30_000)
                continue
            }

            val latest = TunnelForegroundService.trafficSnapshot(service)
            val flowingNow = TunnelForegroundService.hasBidirectionalTraffic(service, stats, latest)
            if (TunnelForegroundService.hasTrafficAdvanced(service, stats, latest)) {
                lastTrafficAt = SystemClock.elapsedRealtime()
            }
            // A null snapshot keeps the previous baseline instead of replacing it.
            if (latest != null) {
                lastStats = latest
            }

            // The count is capped at 3 and is reset by a passing probe or by traffic in both
            // directions. For example, three failed probes 5 seconds apart reach 3 and trigger the
            // reconnect.
            stallCount = if (!probeOk && !flowingNow) (stallCount + 1).coerceAtMost(3) else 0
            if (stallCount >= 3) {
                service.requestReconnect("Stalled/no-internet connection detected", true, 0L)
                return
            }

            delay(if (stallCount > 0) 5_000L else 30_000L)
        }
    }
}
