/*
 * Runs as a coroutine body picked by a kind code. One path collects the share manager's and tunnel
 * manager's state flows into renderers while the host's view is at least started. The other asks
 * the share manager to start sharing and toasts any failure.
 */
package app.share

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.braroro.app.R
import app.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.share.ShareStateRenderer as ShareStateCollector
import kotlin.coroutines.Continuation

internal class TunnelSharing(
    private val host: ShareTunnelFragment,
) : suspend (CoroutineScope) -> Unit {
    /**
     * With the one-argument constructor, kind stays 3 and invoke takes the start-sharing path.
     */
    private var kind = 3

    /**
     * Java's form (host, continuation, kind), launched as a coroutine: kind 2 renders the share and
     * tunnel state while the view is started, any other kind starts sharing the tunnel.
     */
    constructor(host: ShareTunnelFragment, continuation: Continuation<*>?, kind: Int) : this(host) {
        this.kind = kind
    }

    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 2) startSharing() else startHostSharing()
    }

    suspend fun observeSharingState(): Nothing =
        AppServices.lanShareManager.state.collect(ShareStateCollector(host, 0))

    suspend fun observeTunnelState(): Nothing =
        AppServices.tunnelManager.state.collect(ShareStateCollector(host, 1))

    suspend fun startSharing() {
        host.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The two collectors never return, so each gets its own child coroutine; run in
            // sequence, the tunnel flow would never be observed.
            launch { observeSharingState() }
            launch { observeTunnelState() }
        }
    }

    suspend fun startHostSharing() {
        // A failure with no message falls back to the generic sharing-failed string.
        AppServices.lanShareManager.startSharing()
            .onFailure { host.showToast(it.message ?: host.getString(R.string.share_tunnel_sharing_failed)) }
    }
}
