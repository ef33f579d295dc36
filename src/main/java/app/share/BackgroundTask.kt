package app.share

import app.AppServices
import app.ErrorHandlerSuspend
import app.FlowWrapper
import app.LogLevelSetter
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlin.coroutines.Continuation

/**
 * Suspend bodies selected by [kind]; [input] is only read by kind 1.
 */
class BackgroundTask(private val kind: Int) : suspend (Any?) -> Any? {
    /** Java's form (arity, continuation, kind); only the kind is kept. */
    constructor(arity: Int, continuation: Continuation<*>?, kind: Int) : this(kind)

    override suspend fun invoke(input: Any?): Any? = run(input)

    /**
     * Side-effect kinds return Unit so every branch yields a value. Kinds 0 and 7 stop sharing,
     * while 6, 8 and any unknown kind republish the load balancer state.
     */
    suspend fun run(input: Any?): Any? = when (kind) {
        0 -> {
            AppServices.lanShareManager.stopSharing()
            Unit
        }
        // A null or non-Number input throws here. The value is truncated before comparing, so 0.9
        // gives false.
        1 -> (input as Number).toInt() > 0
        2 -> FlowWrapper(AppServices.settingsRepository.settingsFlow, 0).distinctUntilChanged()
            .catch(ErrorHandlerSuspend(3, null) as suspend FlowCollector<Any?>.(Throwable) -> Unit)
            .collect(LogLevelSetter.instance)
        // Kinds 3 to 5 suspend until the first settings value arrives and return it.
        3 -> AppServices.settingsRepository.settingsFlow.first()
        4 -> AppServices.settingsRepository.settingsFlow.first()
        5 -> AppServices.settingsRepository.settingsFlow.first()
        6 -> {
            AppServices.loadBalanceManager.publishState()
            Unit
        }
        7 -> {
            AppServices.lanShareManager.stopSharing()
            Unit
        }
        8 -> {
            AppServices.loadBalanceManager.publishState()
            Unit
        }
        else -> {
            AppServices.loadBalanceManager.publishState()
            Unit
        }
    }
}
