/*
 * Runs one of five suspend jobs picked by mode, each working on a single target object. Mode 0
 * saves a payload draft, ignoring failures. Modes 1 and 2 collect a flow into a StatusUpdater and
 * suspend for as long as that collection runs. Mode 3 hands off to a load balancer's leg
 * monitoring. Any other mode imports configs from newline-separated text.
 */
package app.actions

import app.AppServices
import app.tunnel.ConfigValidator
import app.tunnel.LoadBalancer2
import app.tunnel.TunnelSharer
import com.braroro.app.data.model.PayloadDraft
import kotlinx.coroutines.CancellationException

internal class ConfigValidationContinuation(
    private val mode: Int,
    private val target: Any?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    // The shape the Java callers build: (target, continuation, mode).
    constructor(target: Any?, completion: kotlin.coroutines.Continuation<*>?, mode: Int) : this(mode, target)

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        invoke()
    }

    /**
     * Returns Unit for modes 0 to 3 and the import result for the text mode.
     */
    internal suspend fun invoke(): Any? {
        when (mode) {
            0 -> {
                saveDraft(target as PayloadDraft)
                return Unit
            }
            1 -> {
                val fragment = target as PayloadFragment
                AppServices.payloadTemplateRepository.templatesFlow.collect(
                    StatusUpdater(0, fragment),
                )
                return Unit
            }
            2 -> {
                val sharer = target as TunnelSharer
                sharer.controller.state.collect(StatusUpdater(6, sharer))
                return Unit
            }
            3 -> {
                (target as LoadBalancer2).monitorLegs()
                return Unit
            }
            else -> {
                val configRepository = AppServices.configRepository
                val linkCodec = configRepository.linkCodec
                // Every line is decoded before any is checked, so a line that fails to decode
                // stops the whole import.
                val list = (target as String).lines().map { linkCodec.decryptConfig(it, null) }
                // All configs are validated before importConfigs runs: with three lines where the
                // second is invalid, the exception is thrown and none of the three is imported.
                for (config in list) {
                    val validate = ConfigValidator.validate(config)
                    if (!validate.valid) {
                        throw IllegalArgumentException(
                            validate.errors.joinToString("\n"),
                        )
                    }
                }
                return configRepository.importConfigs(list)
            }
        }
    }

    // Saving a draft is best effort: failures other than cancellation are ignored.
    private suspend inline fun saveDraft(draft: PayloadDraft) {
        try {
            AppServices.payloadTemplateRepository
                .saveDraft(draft)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working, since the catch below would
            // otherwise swallow it.
            throw e
        } catch (ignored: Exception) {
        }
    }
}
