/*
 * Starts collecting live configs for the net tools screen, bound to the fragment's view lifecycle.
 * Mode 0 collects directly; any other mode wraps a mode-0 task in repeatOnLifecycle.
 */
package app.nettools

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import app.session.CollectorAdapter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class StartupTask(
    private val mode: Int,
    private val owner: NetToolsFragment,
) : suspend (CoroutineScope) -> Unit {
    /** The shape NetToolsFragment builds: (owner, no continuation, mode). */
    constructor(owner: NetToolsFragment, unused: Continuation<*>?, mode: Int) : this(mode, owner)

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        if (mode == 0) {
            AppServices.configRepository.liveConfigs.collect(CollectorAdapter(1, owner))
            return
        }
        val lifecycleOwner = owner.viewLifecycleOwner
        // Collection starts each time the view reaches STARTED and is cancelled when it drops
        // below, so configs are not collected while the screen is stopped.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            StartupTask(0, owner).execute()
        }
    }
}
