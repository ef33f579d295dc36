package app.tunnel.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices

/**
 * Collects one of the app's flows into the fragment, chosen by [caseId]; any other
 * id runs a block on the fragment's view lifecycle while it is at least STARTED.
 */
suspend fun startupCoroutine(caseId: Int, fragment: LoadBalanceFragment) {
    when (caseId) {
        // Only one source is collected per call, since collect suspends until its flow completes.
        0 -> AppServices.getLoadBalanceGroupRepository().flow.collect(StartupStepCoroutine(fragment, 0))
        1 -> AppServices.getConfigRepository().flow.collect(StartupStepCoroutine(fragment, 1))
        2 -> AppServices.getTunnelManager().readOnlyState.collect(StartupStepCoroutine(fragment, 2))
        3 -> AppServices.getLoadBalanceManager().readOnlyState.collect(StartupStepCoroutine(fragment, 3))
        else -> fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runWhileStarted(fragment)
        }
    }
}
