package app.actions

import android.widget.Toast
import app.ActivityContext
import com.braroro.app.MainActivity
import com.braroro.app.R
import kotlinx.coroutines.CancellationException
import v4.ErrorMessages

internal class SaveErrorContinuation(
    private val inner: suspend () -> Unit,
    private val showError: Boolean,
    private val host: PayloadFragment,
) {

    // When an exception escapes the save body and showError is set,
    // report it to the user with a toast.
    suspend operator fun invoke() {
        try {
            inner()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (showError) {
                // Without a context the error is dropped silently, even when showError is set.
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
