/*
 * Ties the tunnel-state, duration and traffic updates of a MatchCollector to its view lifecycle.
 * Each watcher restarts its loop whenever the view reaches STARTED and cancels it when the view
 * drops below STARTED.
 */
package app.tunnel.worker

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import observers.TunnelStateCollector

internal suspend fun MatchCollector.collectTunnelState(): Nothing {
    AppServices.getTunnelManager().state.collect(TunnelStateCollector(1, this))
}

internal suspend fun MatchCollector.watchTunnelState() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectTunnelState()
    }
}

internal suspend fun MatchCollector.watchDuration() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        updateDurationLoop(this@watchDuration)
    }
}

internal suspend fun MatchCollector.watchTraffic() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        updateTrafficLoop(this@watchTraffic)
    }
}
