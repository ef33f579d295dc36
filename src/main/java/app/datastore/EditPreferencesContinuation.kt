package app.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * caseIndex 0 requires body to return the MutablePreferences it was given. Any other index ignores
 * body's result and returns the copy.
 */
internal class EditPreferencesContinuation(
    private val caseIndex: Int,
    private val body: suspend (Preferences) -> Any?,
) : suspend (Preferences) -> Preferences {

    override suspend fun invoke(value: Preferences): Preferences = when (caseIndex) {
        // The transform's result is frozen before it is stored.
        0 -> (body(value) as MutablePreferences).apply {
            freeze()
        }
        // The transform edits a mutable copy, which is then returned.
        else -> {
            val prefs = value.toMutablePreferences()
            body(prefs)
            prefs
        }
    }
}
