/*
 * Runs one of several suspend jobs, chosen by an integer kind fixed at construction, with its
 * inputs passed in as untyped captures. A launched coroutine calls invoke with its scope, invoke
 * hands off to run, and run dispatches on kind to a private method. That method casts primary and
 * secondary back to the types it needs. The jobs reach repositories through AppServices and report
 * back through the fragment or activity they were given. The language prompt creates new kind 10
 * instances itself, so kind 11 relies on kind 10 to store and apply the chosen language.
 */
package androidx.lifecycle

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppLanguage
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig
import app.ui.config.ConfigFragment
import app.AppServices
import app.tunnel.TunnelHelpers
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import util.ServiceIntents
import app.tunnel.ui.LoadBalanceFragment
import app.actions.PayloadFragment
import app.actions.StatusUpdater
import app.tunnel.ExitDiagnostics
import app.tunnel.ExitEventStore
import app.tunnel.SessionManager
import errors.ErrorMessages
import java.util.concurrent.CancellationException
import com.braroro.app.data.model.PayloadTemplate

// Version stored once the language prompt has been shown.
private const val LANGUAGE_PROMPT_VERSION = 129

// Suspend bodies selected by kind; invoke runs the one for this instance.
// Java builds two-capture kinds as (primary, secondary, continuation, kind) and one-capture kinds
// as (captured, continuation, kind); the continuation is always null there and is not kept.
class c0_2(
    private val primary: Any?,
    private val secondary: Any?,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The one capture is what the kinds read as secondary; primary stays null.
     */
    constructor(captured: Any?, continuation: Continuation<*>?, kind: Int) : this(null, captured, continuation, kind)

    /**
     * Same as the three-argument form with a null continuation, so primary also stays null here.
     */
    constructor(secondary: Any?, kind: Int) : this(null, secondary, null, kind)

    // The shape Java's BuildersKt.launch takes: a suspend function of the launched scope.
    override suspend operator fun invoke(receiver: CoroutineScope) {
        // Whatever run returns is dropped here.
        run(receiver)
    }

    /**
     * The receiver is cast to what each kind expects, and a mismatch throws ClassCastException.
     * Any kind outside 0 to 18 runs deleteConfig.
     * Kinds 3 to 8, 13 and 15 to 18 are set aside in c0_2Aside.kt, so here they run it too.
     */
    private suspend fun run(receiver: Any?): Any? = when (kind) {
        0 -> runBlock(receiver as CoroutineScope)
        1 -> saveGroup()
        2 -> refreshTemplates()
        9 -> emitValue(receiver)
        10 -> applyLanguage()
        11 -> showLanguagePrompt()
        12 -> openConfig()
        14 -> refreshExitInfo()
        else -> deleteConfig()
    }

    /**
     * Kind 0 treats secondary as a suspend block and runs it in the launched scope, ignoring its
     * result.
     */
    private suspend fun runBlock(scope: CoroutineScope): Any? {
        (secondary as suspend (CoroutineScope) -> Any?)(scope)
        return Unit
    }

    /**
     * Kind 1 reads primary as the group and secondary as the fragment, and calls deleteGroup with
     * the group's id.
     */
    private suspend fun saveGroup(): Any? {
        val fragment = secondary as LoadBalanceFragment
        try {
            val repository = AppServices.getLoadBalanceGroupRepository()
            val id = (primary as LoadBalanceGroup).id
            repository.deleteGroup(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null context means the fragment is detached, so the toast is skipped.
            if (fragment.context != null) {
                fragment.showToast(fragment.getString(R.string.storage_save_failed))
            }
        }
        return Unit
    }

    private suspend fun refreshTemplates(): Any? {
        val fragment = secondary as PayloadFragment
        // first() waits for one emission only, so the template list is a snapshot and is not kept
        // in sync afterwards.
        fragment.templates = AppServices.getPayloadTemplateRepository().templatesFlow.first() as List<*>
        val draft = AppServices.getPayloadTemplateRepository().loadDraft()
        val binding = fragment.binding
        // The templates are stored even without a view, but the selection and the editor are only
        // set while the binding exists. If no template matches the draft's selectedTemplateId,
        // selectedTemplate becomes null.
        if (binding != null) {
            fragment.selectedTemplate = fragment.templates.firstOrNull { (it as PayloadTemplate).id == draft.selectedTemplateId } as PayloadTemplate?
            binding.payloadEditor.setText(draft.payload)
        }
        return Unit
    }

    /**
     * For kind 9 the receiver is the value to emit, not a scope; it goes to the collector held in
     * secondary.
     */
    private suspend fun emitValue(value: Any?): Any? {
        (secondary as FlowCollector<Any?>).emit(value)
        return Unit
    }

    private suspend fun applyLanguage(): Any? {
        val language = secondary as AppLanguage
        // runCatching catches every Throwable, cancellation included, so a failure in either the
        // read or the save is swallowed and leaves the locale unchanged.
        val result = runCatching {
            val settings = AppServices.getSettingsRepository().settingsFlow.first()
            // copy keeps the other settings and records version 129, which makes kind 11 skip the
            // prompt on later runs.
            AppServices.getSettingsRepository().saveSettings(
                settings.copy(language = language, languagePromptShownVersion = LANGUAGE_PROMPT_VERSION),
            )
        }
        if (result.isSuccess) {
            // The locale is applied only after the save succeeded, so the stored and applied
            // languages match.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
        }
        return Unit
    }

    private suspend fun showLanguagePrompt(): Any? {
        val activity = secondary as MainActivity
        val settings = runCatching { AppServices.getSettingsRepository().settingsFlow.first() }.getOrNull()
        // The prompt is skipped when settings cannot be read, when version 129 is already
        // recorded, or when the activity is finishing or destroyed.
        if (settings == null || settings.languagePromptShownVersion == LANGUAGE_PROMPT_VERSION ||
            activity.isFinishing || activity.isDestroyed
        ) {
            return Unit
        }
        // Each choice starts a separate kind 10 job in the activity's lifecycle scope, so the save
        // outlives the dialog but is cancelled with the activity.
        val onIndonesian = { activity.lifecycleScope.launch { c0_2(AppLanguage.INDONESIAN, null, 10)(this) } }
        val onEnglish = { activity.lifecycleScope.launch { c0_2(AppLanguage.ENGLISH, null, 10)(this) } }
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_language, null, false)
        // missingId holds the id currently being looked up, so a failed lookup reports that exact
        // view.
        var missingId = R.id.languageEnglishButton
        val englishButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
        if (englishButton != null) {
            missingId = R.id.languageIndonesianButton
            val indonesianButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
            if (indonesianButton != null) {
                val layout = view as LinearLayout
                // The dialog cannot be cancelled, so back presses and outside taps leave it open;
                // each button dismisses it before launching the save.
                val dialog = MaterialAlertDialogBuilder(activity)
                    .setView(layout)
                    .setCancelable(false)
                    .create()
                indonesianButton.setOnClickListener { dialog.dismiss(); onIndonesian() }
                englishButton.setOnClickListener { dialog.dismiss(); onEnglish() }
                dialog.show()
                return Unit
            }
        }
        // Reached only when a button lookup returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    private suspend fun openConfig(): Any? {
        val activity = secondary as MainActivity
        // primary is the key passed to findConfig; a null result shows a short toast instead of
        // starting the service.
        val config = AppServices.getConfigRepository().findConfig(primary as String)
        if (config != null) {
            TunnelHelpers.startServiceCompat(activity, ServiceIntents.buildStartIntent(activity, config.id))
        } else {
            val message = activity.getString(R.string.main_config_unavailable)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
        return Unit
    }

    private suspend fun refreshExitInfo(): Any? {
        // The session manager: it logs why the process last ended, then follows the tunnel state.
        val monitor = secondary as SessionManager
        // A failure reading the last exit becomes null, and the exit is still recorded with a null
        // key.
        val record = runCatching { ExitDiagnostics.findLastExit(monitor.context) }.getOrNull()
        // The returned count of new exits decides whether a reason without alwaysReport gets
        // logged.
        val newExits = ExitEventStore(monitor.context).recordExit(System.currentTimeMillis(), record?.kind?.key)
        val logger = monitor.logger
        if (record != null) {
            val reason = record.kind
            if (newExits > 0 || reason.alwaysReport) {
                logger.logWarning(reason.message)
                val detail = record.detail
                if (detail != null) {
                    val lines = detail.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
                    // Detail lines are trimmed, blank ones dropped, and the rest joined by spaces
                    // and cut to 200 characters. For example, "  a\n\n b " becomes "a b".
                    logger.logInfo("Exit detail: " + lines.joinToString(" ").take(200))
                }
            }
        }
        // After the one-time report, this job keeps collecting the preference state into a kind 7
        // StatusUpdater. It returns only if that flow completes or the scope is cancelled.
        return monitor.preferences.state.collect(StatusUpdater(7, monitor))
    }

    private suspend fun deleteConfig(): Any? {
        val config = secondary as TunnelConfig
        val fragment = primary as ConfigFragment
        // An active config is not deleted; the user is told to disconnect first.
        if (ConfigFragment.isActive(config.id)) {
            fragment.showMessage(fragment.getString(R.string.config_toast_disconnect_before_delete))
            return Unit
        }
        try {
            // Deletes a one-element set. Cancellation is rethrown, and other errors are shown
            // through errorMessage with the fallback string.
            AppServices.getConfigRepository().deleteConfigs(setOf(config.id))
            fragment.showMessage(fragment.getString(R.string.config_toast_deleted))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fragment.showMessage(fragment.errorMessage(e, R.string.config_toast_could_not_delete_selected))
        }
        return Unit
    }
}
