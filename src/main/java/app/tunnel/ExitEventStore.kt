package app.tunnel

import android.content.Context

/**
 * Remembers the process exits reported at start, in the same "exit_diagnostics" preferences
 * ExitDiagnostics uses. recordExit stores the time under the exit's kind and returns how many
 * new exits it recorded: 1 for a kind, 0 without one.
 */
class ExitEventStore(private val context: Context) {
    fun recordExit(nowMillis: Long, key: String?): Int {
        if (key == null) return 0
        context.getSharedPreferences("exit_diagnostics", 0).edit().putLong("last_exit_$key", nowMillis).apply()
        return 1
    }
}
