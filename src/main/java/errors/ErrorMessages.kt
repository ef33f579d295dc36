package errors

import android.content.Context

/**
 * Text shown to the user for a failed operation: the error's own message, or the screen's
 * fallback when it has none.
 */
object ErrorMessages {
    @JvmStatic
    fun describe(context: Context, error: Throwable, fallback: String): String =
        error.message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
}
