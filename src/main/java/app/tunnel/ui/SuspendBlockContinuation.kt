/*
 * Runs as a suspend function of the scope but ignores both the scope and the completion argument.
 * All of its work is done in deleteSelected.
 */
package app.tunnel.ui

import app.AppServices
import app.ui.config.ConfigFragment
import com.braroro.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Coroutine bodies launched from the config screen, chosen by kind. Kind 15 deletes the selected
 * configs (first: the id set, second: the fragment).
 */
class SuspendBlockContinuation(
    private val first: Any?,
    private val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The when has only an else branch, so every kind value runs deleteSelected.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            else -> deleteSelected()
        }
    }

    private suspend fun deleteSelected() {
        @Suppress("UNCHECKED_CAST")
        val ids = first as Set<String>
        val fragment = second as ConfigFragment
        try {
            // The repository deletion comes first. The selection, the list and the success toast
            // change only after it returns, so a failure leaves the selection as it was and shows
            // the could-not-delete toast.
            AppServices.getConfigRepository().deleteConfigs(ids)
            fragment.selectedIds().removeAll(ids)
            fragment.refreshList()
            fragment.showToast(fragment.getString(R.string.config_toast_deleted))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being reported as a failed
            // delete.
            throw e
        } catch (e: Exception) {
            fragment.showToast(fragment.errorMessage(e, R.string.config_toast_could_not_delete_selected))
        }
    }
}
