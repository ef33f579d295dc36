/*
 * Feeds repository and tunnel flows into ConfigFragment's render callbacks, with each collection
 * tied to the view lifecycle. Each internal entry wraps a private collector in repeatOnLifecycle,
 * which starts collecting when the view reaches the given state, cancels below it and restarts on
 * return. Config list and tunnel state follow RESUMED, while the current config message, templates
 * and draft follow STARTED. The entries suspend until the view is destroyed, so each needs its own
 * coroutine.
 */
package app.ui.config

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate

private suspend fun ConfigFragment.collectConfigState() {
    AppServices.configRepository.liveConfigs.collect { configState(it) }
}

internal suspend fun ConfigFragment.collectConfigStateResumed() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { collectConfigState() }
}

private suspend fun ConfigFragment.collectUiState() {
    // A null current config reaches uiState as a null message.
    AppServices.configRepository.currentConfig.collect { uiState(it?.message) }
}

internal suspend fun ConfigFragment.collectUiStateStarted() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectUiState() }
}

private suspend fun ConfigFragment.collectTunnelState() {
    AppServices.tunnelManager.state.collect { tunnelState(it) }
}

internal suspend fun ConfigFragment.collectTunnelStateResumed() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { collectTunnelState() }
}

@Suppress("UNCHECKED_CAST")
private suspend fun ConfigFragment.collectPayloadState() {
    // Generics are erased, so only the List type is checked here; a wrong element type fails
    // later, where payloadState reads it.
    AppServices.payloadTemplateRepository.templatesFlow.collect { payloadState(it as List<PayloadTemplate>) }
}

internal suspend fun ConfigFragment.collectPayloadStateStarted() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectPayloadState() }
}

private suspend fun ConfigFragment.collectPayloadFlow() {
    // A value of another type, or null, throws here and ends this collection.
    AppServices.payloadTemplateRepository.draftFlow.collect { payloadFlow(it as PayloadDraft) }
}

internal suspend fun ConfigFragment.collectPayloadFlowStarted() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectPayloadFlow() }
}
