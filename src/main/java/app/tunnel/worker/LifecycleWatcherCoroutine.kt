/*
 * Ties the tunnel-state, duration and traffic updates of the statistics screen (TunnelStatsFragment) to its view lifecycle.
 * Each watcher restarts its loop whenever the view reaches STARTED and cancels it when the view
 * drops below STARTED.
 */
package app.tunnel.worker

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices

internal suspend fun TunnelStatsFragment.collectTunnelState(): Nothing {
    AppServices.getTunnelManager().state.collect { render(it) }
}

internal suspend fun TunnelStatsFragment.watchTunnelState() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectTunnelState()
    }
}

internal suspend fun TunnelStatsFragment.watchDuration() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        updateDurationLoop(this@watchDuration)
    }
}

internal suspend fun TunnelStatsFragment.watchTraffic() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        updateTrafficLoop(this@watchTraffic)
    }
}
