/*
 * Reads the current settings once and saves a copy with autoPingLogs set to the switch value. If
 * saving fails, the panel's switch is set back to its previous state and a short toast reports the
 * failure.
 */
package app.diagnostics2

import android.widget.Toast
import app.AppServices
import app.ActivityContext
import kotlinx.coroutines.flow.first
import com.braroro.app.MainActivity
import com.braroro.app.R
import java.util.concurrent.CancellationException

internal suspend fun saveSettingsJob(fragment: LogPanel, enabled: Boolean) {
    try {
        val current = AppServices.settingsRepository.settingsFlow.first()
        AppServices.settingsRepository.saveSettings(current.copy(autoPingLogs = enabled))
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine is not treated as a failed save, and the switch
        // is not reverted.
        throw e
    } catch (_: Exception) {
        // Put the switch back without reacting to the change.
        fragment.scrolled = true
        fragment.autoScrollSwitch.isChecked = !enabled
        fragment.scrolled = false
        // If the host activity is missing or is not an ActivityContext, the revert still happens
        // but no toast is shown.
        val toastCtx = fragment.host.activity as? ActivityContext ?: return
        Toast.makeText(
            toastCtx as MainActivity,
            fragment.resString(R.string.storage_save_failed),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
