package app.share

import com.braroro.app.R
import app.AppServices
import app.data.store.DataStores
import app.tunnel.TunnelHelpers
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

internal class ClientSettingsSync(
    private val host: ShareTunnelFragment,
) : suspend (CoroutineScope) -> Unit {
    private var kind = 1

    /**
     * Java's form (host, continuation, kind), launched as a coroutine: kind 0 forgets the saved
     * client settings, any other kind loads them into the inputs.
     */
    constructor(host: ShareTunnelFragment, continuation: Continuation<*>?, kind: Int) : this(host) {
        this.kind = kind
    }

    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) clearClientSettings() else loadClientSettings()
    }

    suspend fun loadClientSettings() {
        // A failed load is treated like having no saved draft, and nothing changes.
        val saved = runCatching {
            AppServices.lanClientSettings.loadDraft()
        }.getOrNull() ?: return
        val address = saved.host
        val port = saved.port
        val binding = host.binding ?: return
        val hostInput = binding.messageText
        val portInput = binding.detailText
        // Fields are only overwritten, and the route only requested, when neither input has focus,
        // so saved values never replace text the user is typing.
        if (!hostInput.hasFocus() && !portInput.hasFocus()) {
            hostInput.setText(address)
            portInput.setText(port)
            AppServices.lanShareManager.requestRoute(address, port)
        }
    }

    suspend fun clearClientSettings() {
        runCatching {
            val repository = AppServices.lanClientSettings
            repository.clearDraft()
        }.onSuccess {
            // Fields are reset and the toast shown only if the view still exists.
            host.binding?.let { binding ->
                // Back to an empty host and the default port.
                binding.messageText.setText("")
                binding.detailText.setText("8788")
                AppServices.lanShareManager.requestRoute("", "8788")
                host.showToast(host.getString(R.string.share_client_settings_removed))
            }
        }.onFailure {
            // Uses the exception's own message when it has one, otherwise the generic failure
            // text.
            host.showToast(it.message ?: host.getString(R.string.share_client_settings_remove_failed))
        }
    }
}
