/*
 * Runs one of three session-history jobs for SessionHistoryFragment as a suspend lambda: clearing
 * the stored history, rendering each emitted entry list, or doing that rendering only while the
 * view is started.
 */
package app.session

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import com.braroro.app.R
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class SessionSaveTask(private val host: SessionHistoryFragment) : suspend (CoroutineScope) -> Unit {
    /**
     * Defaults to 2, so the primary constructor observes history under the view lifecycle.
     */
    private var kind = 2

    /**
     * The shape the Java screens build: kind 0 clears the history, 1 collects it once, 2 collects
     * it while the view is started.
     */
    constructor(host: SessionHistoryFragment, unused: Continuation<*>?, kind: Int) : this(host) {
        this.kind = kind
    }

    override suspend fun invoke(scope: CoroutineScope) {
        // Any kind other than 0 or 1 falls through to observeHistory.
        when (kind) {
            0 -> saveHistory()
            1 -> collectHistory()
            else -> observeHistory()
        }
    }

    suspend fun saveHistory() {
        try {
            val repository = AppServices.sessionHistoryRepository
            // Replace the stored session history with an empty state.
            repository.clear()
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a storage failure.
            throw exception
        } catch (_: Exception) {
            // The fragment may be detached by now, in which case the failure goes unshown.
            val context = host.context
            if (context != null) {
                Toast.makeText(context, R.string.storage_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    suspend fun collectHistory() {
        AppServices.sessionHistoryRepository.entries.collect { host.render(it) }
    }

    suspend fun observeHistory() {
        host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectHistory()
        }
    }
}
