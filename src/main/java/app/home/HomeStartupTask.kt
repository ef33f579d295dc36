/*
 * Bridges app-wide state to HomeFragment: every emission from the config or load-balance group
 * flows asks the fragment to schedule a refresh, and refresh delegates to the fragment's status
 * update.
 */
package app.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig

class HomeStartupTask(private val host: HomeFragment) {

    suspend fun observeConfig() {
        AppServices.configRepository.liveConfigs.collect { config: List<TunnelConfig?>? -> host.scheduleRefresh() }
    }

    suspend fun observeLoadBalance() {
        AppServices.loadBalanceGroupRepository.groups.collect { config: List<LoadBalanceGroup?>? -> host.scheduleRefresh() }
    }

    suspend fun refresh() {
        HomeFragment.refreshStatus(host)
    }

    suspend fun runOnResume() {
        // Restarts refreshWhileResumed each time the view resumes and cancels it when the view
        // drops below RESUMED.
        host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            host.refreshWhileResumed()
        }
    }
}
