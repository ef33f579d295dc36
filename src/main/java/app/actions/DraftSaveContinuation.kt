/*
 * Saves a payload template's current content as the repository's draft, pairing the template's
 * payload with its id.
 */
package app.actions

import app.AppServices
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate

internal class DraftSaveContinuation(
    private val template: PayloadTemplate?,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
    private val kind: Int,
) : suspend () -> Unit {
    constructor() : this(null, null, 0)

    // Kind 0, the only one built: keep the loaded template as the draft.
    override suspend fun invoke() = saveDraft(template!!)

    internal suspend fun saveDraft(template: PayloadTemplate) {
        AppServices.payloadTemplateRepository.saveDraft(
            PayloadDraft(
                template.payload,
                template.id,
            ),
        )
    }

    /**
     * Runs the given step and returns whatever it returns.
     */
    internal suspend fun runStep(step: suspend () -> Any?): Any? {
        return step()
    }
}
