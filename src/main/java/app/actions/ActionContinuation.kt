/*
 * Runs one of two suspend actions chosen by an integer kind: deleting a payload template or saving
 * settings. For a delete, it removes the template from the preferences store through a StoreJob
 * edit, clears the fragment's selection if that template was selected, and shows a short toast.
 * Any kind other than 0 goes to SettingsSaveBlock. The edit extension at the bottom lets a
 * StoreJob be passed where DataStore's edit expects a preferences transform.
 */
package app.actions

import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.ActivityContext
import app.AppServices
import app.data.store.DataStores
import app.settings.SettingsFragment
import app.tunnel.TunnelHelpers
import app.tunnel.ui.StoreJob
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.PayloadTemplate

internal class ActionContinuation(
    private val first: Any?,
    private val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
    private val kind: Int,
) : suspend () -> Unit {
    // Kind 0 deletes a payload template (the template list's Delete); kind 1 was the settings save.
    override suspend fun invoke() {
        when (kind) {
            // The casts assume the caller paired the kind with matching arguments; a mismatch
            // throws ClassCastException when the block runs.
            0 -> deletePayloadTemplate(first as PayloadTemplate, second as PayloadFragment)
            else -> saveSettings(first as AppSettings, second as SettingsFragment)
        }
    }

    internal suspend fun deletePayloadTemplate(template: PayloadTemplate, fragment: PayloadFragment) {
        val repository = AppServices.payloadTemplateRepository
        val templateId = template.id
        // The built-in template with this id is never removed from the store, but the selection
        // clearing and toast below still run for it.
        if (templateId != "built-in-http-host") {
            DataStores.getDataStore(AppServices.getAppContext()).edit(
                StoreJob(repository, templateId, null, 5),
            )
        }
        // Clearing by id rather than by reference also matches a selected copy that is equal in id
        // only.
        if (fragment.selectedTemplate?.id == template.id) {
            fragment.selectedTemplate = null
        }
        val activity = fragment.activity as? ActivityContext
        // The toast is skipped when the fragment is detached or its activity is not an
        // ActivityContext.
        if (activity != null) {
            Toast.makeText(
                activity as MainActivity,
                fragment.getString(R.string.payload_template_deleted),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // The settings save body is app.settings.SettingsSaveBlock.
    internal suspend fun saveSettings(settings: AppSettings, fragment: SettingsFragment) =
        app.settings.SettingsSaveBlock(settings, fragment, null, 1).invoke()
}

/** Runs a StoreJob edit kind (5 deletes, 6 saves a payload template) on the app's preferences store. */
@Suppress("UNCHECKED_CAST")
internal suspend fun DataStore<Preferences>.edit(job: StoreJob) =
    edit(job as suspend (MutablePreferences) -> Unit)
