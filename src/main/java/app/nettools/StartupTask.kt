package app.nettools

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import app.session.CollectorAdapter

class StartupTask(
    private val mode: Int,
    private val owner: NetToolsFragment,
) {
    suspend fun execute() {
        if (mode == 0) {
            AppServices.configRepository.liveConfigs.collect(CollectorAdapter(1, owner))
            // Mode 0 keeps collecting live configs until the surrounding coroutine is cancelled.
            return
        }
        val lifecycleOwner = owner.viewLifecycleOwner
        // Restarts the mode 0 collection each time the view reaches STARTED and cancels it when
        // the view drops below.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            StartupTask(0, owner).execute()
        }
    }
}
