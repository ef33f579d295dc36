package app.actions

import android.widget.Toast
import app.ActivityContext
import app.AppServices
import app.data.store.DataStores
import app.tunnel.ui.StoreJob
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.PayloadTemplate
import kotlin.coroutines.Continuation

/**
 * The save body PayloadFragment.saveTemplate runs inside SaveErrorContinuation: stores the template
 * (StoreJob kind 6 drops a stored one with the same id, so an update replaces it, and puts it last),
 * selects it in the editor and confirms with a toast. [existing] is the template being overwritten
 * (null for a new one) and [name] the unique name chosen; the template already carries both.
 * A failure reaches SaveErrorContinuation, which shows payload_save_failed.
 */
internal class ConfigStep(
    private val template: PayloadTemplate,
    private val fragment: PayloadFragment,
    private val existing: PayloadTemplate?,
    private val name: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        DataStores.getDataStore(AppServices.getAppContext()).edit(
            StoreJob(AppServices.payloadTemplateRepository, template, null, 6),
        )
        fragment.selectedTemplate = template
        // Like the other payload toasts, none is shown when the activity is not an ActivityContext.
        val activity = fragment.activity as? ActivityContext
        if (activity != null) {
            Toast.makeText(
                activity as MainActivity,
                fragment.getString(R.string.payload_template_saved),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
