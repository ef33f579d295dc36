package app.share

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.braroro.app.R
import app.AppServices
import kotlinx.coroutines.launch

internal class TunnelSharing(
    private val host: ShareTunnelFragment,
) {
    /**
     * Returns Nothing, so this only ends through cancellation or an exception.
     */
    suspend fun observeSharingState(): Nothing =
        AppServices.lanShareManager.state.collect(ShareStateCollector(host, 0))

    suspend fun observeTunnelState(): Nothing =
        AppServices.tunnelManager.state.collect(ShareStateCollector(host, 1))

    suspend fun startSharing() {
        // Both collectors run only while the view is at least STARTED. They are cancelled when it
        // drops below and relaunched on the next start.
        host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch { observeSharingState() }
            launch { observeTunnelState() }
        }
    }

    suspend fun stopSharing() {
        AppServices.lanShareManager.stopSharing()
            .onFailure { host.showToast(it.message ?: host.getString(R.string.share_tunnel_sharing_failed)) }
    }
}
