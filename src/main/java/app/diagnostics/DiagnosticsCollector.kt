package app.diagnostics

import app.AppServices
import app.tunnel2.LogForwarder
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * The diagnostics view's collectors (SuspendTask kind 0 launches all three): kind 0 the tunnel
 * state, 1 the stored settings, 2 the UDP gateway's runtime state, each into StateUpdater.
 */
class DiagnosticsCollector(
    private val fragment: DiagnosticsFragment,
    unused: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> AppServices.getTunnelManager().state.collect(StateUpdater(fragment, 0))
            1 -> (AppServices.settingsRepository.settingsFlow as Flow<Any?>).collect(StateUpdater(fragment, 1))
            else -> (LogForwarder.INSTANCE.logger.primary as Flow<Any?>).collect(StateUpdater(fragment, 2))
        }
    }
}
