/*
 * Wraps a payload save body so that a failure becomes a short toast instead of an escaping
 * exception. Cancellation is rethrown so the coroutine still stops normally. Other exceptions are
 * always caught, but a toast appears only when showError is set.
 */
package app.actions

import android.widget.Toast
import app.ActivityContext
import com.braroro.app.MainActivity
import com.braroro.app.R
import kotlinx.coroutines.CancellationException
import errors.ErrorMessages
import kotlinx.coroutines.CoroutineScope

internal class SaveErrorContinuation(
    private val inner: suspend () -> Unit,
    private val showError: Boolean,
    private val host: PayloadFragment,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    // When an exception escapes the save body and showError is set,
    // report it to the user with a toast.
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            inner()
        } catch (exception: CancellationException) {
            // Cancellation must pass through; catching it would break structured cancellation of
            // the enclosing scope.
            throw exception
        } catch (exception: Exception) {
            if (showError) {
                // Without a context there is no way to build the message, so the failure is
                // dropped silently.
                val context = host.context ?: return
                val activity = host.activity as? ActivityContext
                if (activity != null) {
                    Toast.makeText(
                        activity as MainActivity,
                        ErrorMessages.describe(
                            context,
                            exception,
                            host.getString(R.string.payload_save_failed),
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
}
