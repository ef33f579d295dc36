package app.data.store

import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

internal class IoErrorFallback(
    private val mode: Int,
    private val collector: FlowCollector<Any?>,
    private val failure: Throwable,
) {
    // Read failures emit an empty value instead of ending the flow; other errors are rethrown.
    suspend operator fun invoke() {
        if (failure is IOException) {
            // Mode 0 sends null to its collector. Other modes send empty Preferences, so later key
            // lookups find nothing.
            when (mode) {
                0 -> collector.emit(null)
                else -> collector.emit(emptyPreferences())
            }
            return
        }
        throw failure
    }
}
