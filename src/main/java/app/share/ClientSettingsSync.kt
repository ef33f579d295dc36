package app.share

import com.braroro.app.R
import app.AppServices
import app.data.store.DataStores
import app.tunnel.TunnelHelpers

internal class ClientSettingsSync(
    private val host: ShareTunnelFragment,
) {
    suspend fun loadClientSettings() {
        // A failed load is treated like having no saved draft, and nothing changes.
        val saved = runCatching {
            AppServices.lanClientSettingsRepository.loadDraft()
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
            val repository = AppServices.lanClientSettingsRepository
            TunnelHelpers.runOnLifecycle(
                DataStores.getDataStore(repository.context),
                { preferences -> preferences.clear() },
            )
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
