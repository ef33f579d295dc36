/*
 * A coroutine body that stores a new load-balance group pairing the ids of two tunnel configs
 * through the app's repository. It then clears the config screen's selection and shows a toast
 * naming the group that was stored. Any other failure ends in an error toast instead.
 */
package app.task

import app.AppServices
import app.ui.config.ConfigFragment
import com.braroro.app.R
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Saves a load-balance group made of the two selected configs, then clears the selection. */
class ConfigSaveTask(
    private val name: String,
    private val primary: TunnelConfig,
    private val secondary: TunnelConfig,
    private val fragment: ConfigFragment,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val group = AppServices.getLoadBalanceGroupRepository().saveGroup(
                LoadBalanceGroup(name = name, primaryConfigId = primary.id, secondaryConfigId = secondary.id),
            )
            // This runs only after saveGroup returns, so a failed save leaves the selection in
            // place.
            fragment.clearSelection()
            fragment.showToast(fragment.getString(R.string.config_toast_group_created_format, group.name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fragment.showToast(fragment.errorMessage(e, R.string.config_toast_invalid_config))
        }
    }
}
