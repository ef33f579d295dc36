package app.session

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.AppServices
import app.data.store.DataStores
import app.tunnel.TunnelHelpers
import com.braroro.app.R
import java.util.concurrent.CancellationException

class SessionSaveTask(private val host: SessionHistoryFragment) {

    suspend fun saveHistory() {
        try {
            val repository = AppServices.sessionHistoryRepository
            // Replace the stored session history with an empty state.
            TunnelHelpers.updateStore(DataStores.sessionHistory(repository.context)) { _ -> SessionHistoryState() }
        } catch (exception: CancellationException) {
            // Rethrow cancellation so the coroutine stops normally instead of showing a
            // save-failure toast.
            throw exception
        } catch (_: Exception) {
            // The fragment may be detached by the time the save fails; the toast is skipped then.
            val context = host.context
            if (context != null) {
                Toast.makeText(context, R.string.storage_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    suspend fun collectHistory() {
        AppServices.sessionHistoryRepository.receiverSessionHistory.collect { settings: SessionHistoryState ->
            host.adapter.submit(TunnelHelpers.displaySessionHistory(settings))
        }
    }

    suspend fun observeHistory() {
        // Collection is cancelled when the view stops and restarted on each start.
        host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectHistory()
        }
    }
}
