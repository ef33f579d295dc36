/*
 * Shares the connected tunnel's SOCKS endpoint on the local network through a `LanGateway` and
 * publishes the sharing status in `state`. After `startSharing` sets `sharingActive`, the
 * collector started in init passes each tunnel state to `refreshSharing`. That method ends sharing
 * on disconnect, waits while the route is unusable, keeps a running server whose endpoint has not
 * changed, and otherwise restarts it. `server`, `sharedEndpoint` and `sharingActive` change only
 * inside `mutex.withLock`, the only place `startServer` and `stopServer` are called from.
 * `routeRequestFlow` holds a separate host/port draft set by `requestRoute`.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException

class TunnelSharer(
    private val tunnelRepository: TunnelManager,
    private val logger: TunnelStatusLog,
    scope: CoroutineScope,
    private val maxConnections: Int,
) {
    private val mutex = Mutex()
    /**
     * maxClients is an integer quotient: 200 connections give 4 clients and 47 give 0.
     */
    private val mutableState = MutableStateFlow(LanShareState(maxClients = maxConnections / PER_DEVICE))
    val state: StateFlow<LanShareState> = mutableState.asStateFlow()

    private val routeRequestState = MutableStateFlow(LanClientDraft())
    val routeRequestFlow: StateFlow<LanClientDraft> = routeRequestState.asStateFlow()

    /** The tunnel manager whose state this sharer follows. */
    val controller: TunnelManager get() = tunnelRepository

    private var server: LanGateway? = null
    private var sharedEndpoint: Pair<String, Int>? = null
    private var sharingActive = false

    init {
        scope.launch {
            // Each emission waits for the mutex, so tunnel updates are serialized with the start
            // and stop calls.
            tunnelRepository.state.collect { refreshSharing(it) }
        }
    }

    private suspend fun refreshSharing(tunnel: TunnelState) {
        mutex.withLock {
            // Until sharing is requested, tunnel changes are ignored completely.
            if (!sharingActive) return
            val socksHost = tunnel.socksHost
            // A disconnect clears the flag, so a later reconnect does not resume sharing until
            // `startSharing` is called again.
            if (tunnel.status == ConnectionState.DISCONNECTING || tunnel.status == ConnectionState.DISCONNECTED) {
                sharingActive = false
                stopServer()
                mutableState.value = LanShareState(maxClients = maxConnections / PER_DEVICE)
                return
            }
            val socksPort = tunnel.socksPort
            // Connecting states, lan-client mode or a missing route stop the gateway but leave
            // `sharingActive` set, so a later CONNECTED state restarts it.
            if (
                tunnel.status != ConnectionState.CONNECTED ||
                tunnel.engineMode.equals("lan-client", ignoreCase = true) ||
                socksHost.isNullOrBlank() ||
                socksPort == null
            ) {
                stopServer()
                mutableState.value = mutableState.value.copy(
                    state = HostState.WAITING_FOR_TUNNEL,
                    connectedClients = 0,
                    activeConnections = 0,
                    errorMessage = null,
                )
                return
            }
            val endpoint = Pair(socksHost, socksPort)
            // For the same endpoint only the addresses are refreshed, which keeps the existing
            // client connections.
            if (server != null && sharedEndpoint == endpoint) {
                resetShareState()
                return@withLock
            }
            // A failed restart turns sharing off and reports ERROR; the exception is not rethrown
            // into the collector.
            runCatching { startServer(tunnel) }
                .onFailure {
                    sharingActive = false
                    mutableState.value = mutableState.value.copy(
                        state = HostState.ERROR,
                        connectedClients = 0,
                        activeConnections = 0,
                        errorMessage = it.message ?: "Tunnel sharing failed.",
                    )
                }
        }
    }

    suspend fun startSharing(): Result<Unit> =
        runCatching {
            mutex.withLock {
                val tunnel = tunnelRepository.state.value
                // Each failed `require` becomes a failed Result through `runCatching`, and the
                // `onFailure` below records it.
                require(tunnel.status == ConnectionState.CONNECTED) { "Connect SSH or Xray before sharing the tunnel." }
                require(!tunnel.engineMode.equals("lan-client", ignoreCase = true)) { "LAN Client mode cannot share another tunnel." }
                require(!tunnel.socksHost.isNullOrBlank() && tunnel.socksPort != null) { "The active tunnel does not provide a shareable route." }
                // The flag is set before the start and cleared again if `startServer` throws, so
                // it stays on only after a successful start.
                sharingActive = true
                try {
                    startServer(tunnel)
                } catch (error: Throwable) {
                    sharingActive = false
                    throw error
                }
            }
        }.onFailure { error ->
            mutableState.update {
                // This failure path keeps the existing counters and addresses; only the state and
                // the message change.
                it.copy(
                    state = HostState.ERROR,
                    errorMessage = error.message ?: "Tunnel sharing failed.",
                )
            }
        }

    fun requestRoute(host: String, port: String) {
        routeRequestState.value = LanClientDraft(host, port)
    }

    suspend fun stopSharing() {
        val wasActive = mutex.withLock {
            // "Active" also counts a leftover server, so the stop message is logged whenever
            // something was actually running.
            val active = sharingActive || server != null
            sharingActive = false
            stopServer()
            mutableState.value = LanShareState(maxClients = maxConnections / PER_DEVICE)
            active
        }
        // Logging happens after the lock has been released.
        if (wasActive) logger.logInfo("Tunnel sharing stopped.")
    }

    fun resetShareState() {
        // This does not take the mutex; a DISABLED state is left as it is.
        mutableState.update { current ->
            if (current.state != HostState.DISABLED) {
                current.copy(
                    addresses = LocalAddresses.INSTANCE.localAddresses(
                    ) as List<String>,
                )
            } else {
                current
            }
        }
    }

    private fun startServer(tunnel: TunnelState) {
        val targetHost = requireNotNull(tunnel.socksHost)
        val targetPort = requireNotNull(tunnel.socksPort)

        // The previous gateway is closed first, so at most one gateway exists at a time.
        stopServer()
        // `lateinit` lets the callback refer to the gateway being built; each call copies its live
        // counters into the state.
        lateinit var started: LanGateway
        started = LanGateway(targetHost, targetPort, maxConnections) {
            mutableState.update {
                it.copy(
                    connectedClients = started.connectionsPerAddress.size,
                    activeConnections = started.connectionCount.get(),
                    uploadBytes = started.bytesUp.get(),
                    downloadBytes = started.bytesDown.get(),
                )
            }
        }
        // An IOException becomes an IllegalStateException about the ports; other errors pass
        // through. `server` stays null on failure because it is assigned afterwards.
        try {
            started.start()
        } catch (e: IOException) {
            throw IllegalStateException(
                "Share ports 8787/8788 are not available.", e
            )
        }
        server = started
        sharedEndpoint = Pair(targetHost, targetPort)
        val addresses = LocalAddresses.INSTANCE.localAddresses(
        ) as List<String>
        // The state is replaced whole, so fields not listed here take the LanShareState
        // constructor defaults.
        mutableState.value = LanShareState(
            state = HostState.ACTIVE,
            addresses = addresses,
            maxClients = maxConnections / PER_DEVICE,
            connectedClients = started.connectionsPerAddress.size,
            activeConnections = started.connectionCount.get(),
            uploadBytes = started.bytesUp.get(),
            downloadBytes = started.bytesDown.get(),
        )
        logger.logInfo("Tunnel sharing active on open HTTP and SOCKS gateways.")
        logger.logInfo("Sharing capacity: $maxConnections connections, 48 per device.")
    }

    private fun stopServer() {
        // The fields are cleared before the close and close errors are swallowed, so the fields
        // end up null even if the close throws.
        val stopped = server
        server = null
        sharedEndpoint = null
        stopped?.runCatching { close() }
    }

    /**
     * `onTunnelState` lets outside code drive `refreshSharing` directly, under the same mutex.
     */
    companion object {
        /** Connections one device may hold; the sharing capacity log line names it too. */
        private const val PER_DEVICE = 48

        /** Handles one tunnel state change the way the collector started in init does. */
        suspend fun onTunnelState(sharer: TunnelSharer, state: TunnelState) = sharer.refreshSharing(state)
    }
}
