package app.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.AppServices
import app.tunnel.TunnelHelpers
import com.braroro.app.R
import com.braroro.app.data.model.AppSettings
import errors.ErrorMessages
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Save button body (moved here from ActionContinuation.saveSettings, which was its kind 1): the
 * settings checked by AutoPingSettingsClickListener are stored, then theme and language applied.
 */
class SettingsSaveBlock(
    private val settings: AppSettings,
    private val fragment: SettingsFragment,
    unused: Continuation<*>?,
    kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val repository = AppServices.settingsRepository
        // Settings are persisted before the theme and locale are applied, because
        // setApplicationLocales may recreate running activities.
        repository.saveSettings(settings)
        TunnelHelpers.applyTheme(settings.theme)
        val languageTag = settings.language.tag
        val locales = LocaleListCompat
            .forLanguageTags(languageTag)
        AppCompatDelegate.setApplicationLocales(locales)
        fragment.showToast(fragment.getString(R.string.settings_saved))
    }
}

/**
 * Reset button body: the defaults are stored (the settings collector then shows them) and their
 * theme and language applied, as a save applies them.
 */
class SettingsActionBlock(
    private val fragment: SettingsFragment,
    unused: Continuation<*>?,
    kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val defaults = AppSettings()
        AppServices.settingsRepository.saveSettings(defaults)
        TunnelHelpers.applyTheme(defaults.theme)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(defaults.language.tag))
    }
}

/** Confirmed "clear trusted SSH keys": every stored host-key pin is forgotten. */
class SettingsObserver(
    private val fragment: SettingsFragment,
    unused: Continuation<*>?,
    kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        AppServices.localSettings.clearHostKeyPins()
    }
}

/**
 * Collectors of the settings screen, launched in its view lifecycle scope: kind 1 shows the
 * stored settings (SettingsBinder kind 0), kind 3 the number of trusted SSH host keys
 * (SettingsBinder kind 1).
 */
class SettingsCollector(
    private val fragment: SettingsFragment,
    unused: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 1) {
            AppServices.settingsRepository.settingsFlow.collect(SettingsBinder(fragment, 0))
        } else {
            AppServices.localSettings.hostKeyPins.collect(SettingsBinder(fragment, 1))
        }
    }
}

/**
 * Runs a settings job from SettingsFragment.observeState; a failure is shown as a toast with its
 * message (storage_save_failed when it has none), as c0_2's runSave does for the other screens.
 */
class SettingsRunner(
    private val block: suspend () -> Unit,
    private val fragment: SettingsFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A detached fragment gets no message and the failure is dropped.
            val context = fragment.context ?: return
            fragment.showToast(ErrorMessages.describe(context, e, fragment.getString(R.string.storage_save_failed)))
        }
    }
}
