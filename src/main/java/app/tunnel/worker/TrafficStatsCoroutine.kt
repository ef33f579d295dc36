/*
 * Refreshes the statistics screen (TunnelStatsFragment) once a second until the scope is cancelled.
 * The duration loop rewrites the elapsed-time text from tunnelState.connectedSince. The traffic
 * loop reads byte counters only while the phase is CONNECTED, shows the totals, and derives
 * per-second rates from the previous reading kept in trafficHistory.
 */
package app.tunnel.worker

import android.os.SystemClock
import android.widget.TextView
import com.braroro.app.R
import com.braroro.app.ui.statistics.TrafficChartView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.tunnel2.TunnelController
import app.tunnel.ConnectionState

internal suspend fun CoroutineScope.updateDurationLoop(screen: TunnelStatsFragment) {
    while (isActive) {
        screen.binding.durationText.text = screen.getString(
            R.string.stats_duration_format,
            TunnelStatsFragment.formatDuration(screen.tunnelState.connectedAtMillis)
        )
        // The duration text is refreshed every second whatever the connection phase.
        delay(1000L)
    }
}

internal suspend fun CoroutineScope.updateTrafficLoop(screen: TunnelStatsFragment) {
    while (isActive) {
        val history = screen.trafficHistory
        if (screen.tunnelState.status == ConnectionState.CONNECTED) {
            val stats = TunnelController.getTrafficStats()
            if (stats != null) {
                val rx = stats.downloadBytes
                val tx = stats.uploadBytes
                (screen.binding.totalText as TextView).text = screen.getString(
                    R.string.stats_total_format,
                    TunnelStatsFragment.formatBytes(tx),
                    TunnelStatsFragment.formatBytes(rx)
                )
                val now = SystemClock.elapsedRealtime()
                val samples = history.samples
                // The previous counters are read before they are overwritten; on the first reading
                // they are null, so only a baseline is stored and neither the speed nor the chart
                // is updated.
                val previousTx: Long? = history.lastTxBytes
                val previousRx: Long? = history.lastRxBytes
                val previousTime: Long? = history.lastSampleTime
                history.lastTxBytes = tx
                history.lastRxBytes = rx
                history.lastSampleTime = now
                var speed: SpeedSample? = null
                // Requiring now to be later than previousTime keeps elapsed positive, so the
                // division below is never by zero.
                if (previousTx != null && previousRx != null && previousTime != null && now > previousTime) {
                    val elapsed = now - previousTime
                    // Rates are bytes per second; negative deltas (counter resets) count as zero
                    val txDelta = tx - previousTx
                    var txRate = 0L
                    if (txDelta > 0L) {
                        // For example, 5000 bytes over 2000 ms gives 5000 * 1000 / 2000 = 2500
                        // bytes per second; the rate >= 0 check drops a product that overflowed to
                        // a negative value.
                        val rate = txDelta * 1000L / elapsed
                        if (rate >= 0L) {
                            txRate = rate
                        }
                    }
                    val rxDelta = rx - previousRx
                    var rxRate = 0L
                    if (rxDelta > 0L) {
                        val rate = rxDelta * 1000L / elapsed
                        if (rate >= 0L) {
                            rxRate = rate
                        }
                    }
                    speed = SpeedSample(txRate, rxRate)
                    // The history holds at most 30 samples, and the oldest is dropped before the
                    // new one is appended.
                    if (samples.size == 30) {
                        samples.removeFirst()
                    }
                    samples.addLast(speed)
                }
                // The chart receives a copy of the samples, so later changes to the deque do not
                // alter what it holds.
                if (speed != null) {
                    (screen.binding.trafficChart as TrafficChartView).setSamples(history.samples.toList())
                    (screen.binding.speedText as TextView).text = screen.getString(
                        R.string.stats_speed_format,
                        // Upload first, as the label and the totals line give it.
                        TunnelStatsFragment.formatBytes(speed.txRate),
                        TunnelStatsFragment.formatBytes(speed.rxRate)
                    )
                }
            }
        }
        // While the tunnel is not connected nothing is sampled but the stored baseline stays, so
        // the first rate after reconnecting spans the whole gap.
        delay(1000L)
    }
}
