package app.actions

import app.AppServices
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate

internal class DraftSaveContinuation {
    internal suspend fun saveDraft(template: PayloadTemplate) {
        // The draft keeps only the template's payload and id.
        AppServices.payloadTemplateRepository.saveDraft(
            PayloadDraft(
                template.payload,
                template.id,
            ),
        )
    }

    internal suspend fun runStep(step: suspend () -> Any?): Any? {
        return step()
    }
}
