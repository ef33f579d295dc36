/*
 * Feeds log entries or settings into a SettingsCollector for the panel. Modes 1 and 3 run that
 * collection inside repeatOnLifecycle, which stops it when the view lifecycle leaves the target
 * state and restarts it on return.
 */
package app.diagnostics2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices

// Modes 1 and 3 repeat modes 0 and 2 while the view is resumed or started.
internal suspend fun settingsLifecycleJob(fragment: LogPanel, mode: Int) {
    when (mode) {
        0 -> AppServices.logManager.entries.collect(SettingsCollector(fragment, 0))
        1 -> fragment.host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            settingsLifecycleJob(fragment, 0)
        }
        2 -> AppServices.settingsRepository.settingsFlow.collect(SettingsCollector(fragment, 1))
        else -> fragment.host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            settingsLifecycleJob(fragment, 2)
        }
    }
}
