package app.tunnel.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects one of the app's flows into the fragment, chosen by [caseId]; any other
 * id runs a block on the fragment's view lifecycle while it is at least STARTED.
 */
suspend fun startupCoroutine(caseId: Int, fragment: LoadBalanceFragment) {
    when (caseId) {
        // Only one source is collected per call, since collect suspends until its flow completes.
        0 -> AppServices.getLoadBalanceGroupRepository().groups.collect(ConfigListCollector(fragment, 0))
        1 -> AppServices.getConfigRepository().liveConfigs.collect(ConfigListCollector(fragment, 1))
        2 -> AppServices.getTunnelManager().state.collect(ConfigListCollector(fragment, 2))
        3 -> AppServices.getLoadBalanceManager().state.collect(ConfigListCollector(fragment, 3))
        else -> fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runWhileStarted(fragment)
        }
    }
}

/**
 * While the view is started: one collector per source (groups, profiles, tunnel state, balance
 * state), each in its own coroutine of this scope.
 */
fun CoroutineScope.runWhileStarted(fragment: LoadBalanceFragment) {
    for (caseId in 0..3) {
        launch(block = StartupCoroutine(fragment, null, caseId))
    }
}

/**
 * [startupCoroutine] for [caseId] as a block that Java and the fragment launch. The continuation
 * argument is always null and is not kept.
 */
class StartupCoroutine(
    private val fragment: LoadBalanceFragment,
    continuation: Continuation<*>?,
    private val caseId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startupCoroutine(caseId, fragment)
}
