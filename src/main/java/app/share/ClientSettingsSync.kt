package app.share

import com.braroro.app.R
import app.AppServices
import app.data.store.DataStores
import app.tunnel.TunnelHelpers
import app.tunnel.LanClientDraft
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

internal class ClientSettingsSync(
    private val host: ShareTunnelFragment,
) : suspend (CoroutineScope) -> Unit {
    private var kind = 1
    private var target: PendingClient? = null

    /**
     * Java's form (host, continuation, kind), launched as a coroutine: kind 0 forgets the saved
     * client settings, any other kind loads them into the inputs (kind 2 is the save form below).
     */
    constructor(host: ShareTunnelFragment, continuation: Continuation<*>?, kind: Int) : this(host) {
        this.kind = kind
    }

    /** The save button's form: stores [target] as the saved client settings. */
    constructor(host: ShareTunnelFragment, target: PendingClient) : this(host) {
        this.kind = 2
        this.target = target
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> clearClientSettings()
            2 -> saveClientSettings(requireNotNull(target))
            else -> loadClientSettings()
        }
    }

    /** Saves the checked gateway target (encrypted); the toast says whether it was stored. */
    suspend fun saveClientSettings(target: PendingClient) {
        runCatching {
            AppServices.lanClientSettings.saveDraft(LanClientDraft(target.host, target.port.toString()))
        }.onSuccess {
            host.showToast(host.getString(R.string.share_client_settings_saved))
        }.onFailure {
            host.showToast(it.message ?: host.getString(R.string.storage_save_failed))
        }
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
