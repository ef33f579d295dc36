package app.tunnel

/** What the LAN share host is doing; the share screen reads it by position: idle, waiting, active, failed. */
enum class HostState {
    DISABLED,
    WAITING_FOR_TUNNEL,
    ACTIVE,
    ERROR
}

/**
 * State of the LAN share host (TunnelSharer): the local addresses and the two gateway ports the
 * clients use, how many devices and connections it serves, the bytes relayed and the last error.
 */
data class LanShareState(
    @JvmField val state: HostState = HostState.DISABLED,
    @JvmField val addresses: List<String> = emptyList(),
    @JvmField val httpPort: Int = 8787,
    @JvmField val socksPort: Int = 8788,
    @JvmField val connectedClients: Int = 0,
    @JvmField val maxClients: Int = 0,
    @JvmField val activeConnections: Int = 0,
    @JvmField val uploadBytes: Long = 0L,
    @JvmField val downloadBytes: Long = 0L,
    @JvmField val errorMessage: String? = null
)
