/*
 * Turns each Preferences snapshot from the store's data flow into a value for downstream. Mode 0
 * emits the template list; any other mode emits the draft. PayloadTemplateStore supplies the
 * decryption and draft building, and the draft branch also writes its result into the store's
 * draft field.
 */
package app.data.store

import androidx.datastore.preferences.core.Preferences
import app.tunnel.ConfigUtils
import app.tunnel.PayloadPatterns
import com.braroro.app.data.model.PayloadTemplateEnvelope
import kotlinx.coroutines.flow.FlowCollector

internal class PayloadFlowCollector(
    private val mode: Int,
    private val downstream: FlowCollector<Any?>,
    private val store: PayloadTemplateStore,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // A missing key gives "", which decryptPayload returns unchanged. Decoding that
                // fails, and runCatching turns the failure into an empty list.
                val encoded = (value as Preferences)[PayloadTemplateStore.templatesKey] ?: ""
                val stored = runCatching {
                    ConfigUtils.decoder.decodeFromString(
                        PayloadTemplateEnvelope.serializer(),
                        store.decryptPayload(encoded),
                    ).templates
                }.getOrDefault(emptyList())
                // The built-in template always comes first, and any stored copy with the same id
                // is dropped. For example, stored [A, built-in] becomes [built-in, A].
                downstream.emit(listOf(PayloadPatterns.builtInHttpHostTemplate()) + stored.filterNot { it.id == "built-in-http-host" })
            }
            else -> {
                val encoded = (value as Preferences)[PayloadTemplateStore.draftKey] ?: ""
                val draft = store.buildDraft(encoded)
                // Set before emitting, so draft also follows changes that arrive through the flow.
                store.draft = draft
                downstream.emit(draft)
            }
        }
    }
}
