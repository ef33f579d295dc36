/*
 * Reads a picked file's text off the main thread, then routes it by mode: import validates it as a
 * config or falls back to a link, restore passes it straight on. UriActionCoroutine exposes this
 * as a launchable suspend function.
 */
package app.ui.config

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.braroro.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// mode 0 imports a config file, mode 1 restores a backup
internal suspend fun ConfigFragment.uriAction(uri: Uri, mode: Int) {
    // runCatching also catches cancellation, so onFailure rethrows it rather than showing a toast.
    runCatching { withContext(Dispatchers.IO) { uri.readConfigText(requireContext(), mode) } }
        .onSuccess { value ->
            if (mode == 0) {
                // A validation failure is not reported; the text is retried as a config link
                // instead.
                runCatching { value.validateConfig() }
                    .onSuccess { viewLifecycleOwner.lifecycleScope.launch { value.suspendAction(requireContext()) } }
                    .getOrElse { value.importConfigLink() }
            } else {
                // Launched in the view scope, so this returns without waiting and the work is
                // cancelled with the view.
                viewLifecycleOwner.lifecycleScope.launch { value.suspendAction(requireContext()) }
            }
        }
        .onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Falls back to a mode-specific message when the exception carries none.
            val message = throwable.message
                ?: getString(if (mode == 0) R.string.main_import_file_failed else R.string.config_toast_restore_failed)
            showToast(message)
        }
}

/** The launchable form of uriAction that ActivityResultHandler starts for a picked file. */
class UriActionCoroutine(
    private val fragment: ConfigFragment,
    private val uri: Uri,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the work runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = fragment.uriAction(uri, mode)
}
