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
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.PayloadTemplate
import n0.a0_2
import n0.d0_2
import n0.k0_2

internal class ActionContinuation {
    internal suspend fun deletePayloadTemplate(template: PayloadTemplate, fragment: PayloadFragment) {
        val repository = AppServices.payloadTemplateRepository
        val templateId = template.id
        // The built-in template is never removed from the store, but the editor reset and the
        // toast below still apply to it.
        if (templateId != "built-in-http-host") {
            TunnelHelpers.runOnLifecycle(
                DataStores.getDataStore(repository.context),
                StoreJob(repository, templateId, null, 5),
            )
        }
        // Clears the editor only when it holds the deleted template.
        if (fragment.editingTemplate?.id == template.id) {
            fragment.editingTemplate = null
        }
        // No toast appears if the fragment is detached or its activity is not an ActivityContext.
        val activity = fragment.activity as? ActivityContext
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

    internal suspend fun guardedResult(dataStore: a0_2): Pair<k0_2, Boolean> {
        // Any Throwable from the read is wrapped in a d0_2 with the store's current data, so a
        // state is always returned and the flag is always true.
        val state: k0_2 = try {
            a0_2.c(dataStore, true)
        } catch (e: Throwable) {
            d0_2(e, dataStore.e().a())
        }
        return Pair(state, true)
    }
}
