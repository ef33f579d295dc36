/*
 * Turns a stream of tunnel state snapshots into session history records and saves them through the
 * history repository. applyState adds each snapshot's traffic to running totals, then acts only
 * when the status or active config id differs from the previous snapshot. On a change it
 * dispatches to startConnection, markConnected or finishSession. These share the open entry, its
 * config id and the byte counters as mutable state, so the order in which snapshots arrive decides
 * where one record ends and the next begins.
 */
package app.tunnel

import android.content.Context
import com.braroro.app.data.model.SessionHistoryEntry
import com.braroro.app.data.model.SessionHistoryStatus
import app.data.store.ConfigRepository
import app.data.store.SessionHistoryRepository
import app.util.getNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Locale
import java.util.UUID

/**
 * Holds at most one open entry; each save of it reuses the same id, so one session is written
 * several times as it progresses.
 */
internal class SessionManager(
    val context: Context,
    val preferences: TunnelManager,
    private val configRepository: ConfigRepository,
    private val historyDao: SessionHistoryRepository,
    scope: CoroutineScope,
    val logger: TunnelStatusLog
) {
    @JvmField var stateFlow: Job? = null
    /**
     * Previous snapshot, compared against to skip snapshots that repeat the same status and
     * config.
     */
    private var lastConnection: TunnelState? = null
    private var currentEntry: SessionHistoryEntry? = null
    /**
     * Config id the open entry was started for; startConnection compares it to decide between
     * updating that entry and opening a new one.
     */
    private var currentConfigId: String? = null
    /**
     * Running byte totals for the open entry, built from deltas between successive raw counters.
     */
    private var uploadTotal = 0L
    private var downloadTotal = 0L
    /**
     * Last raw counters seen, the baseline for the next delta.
     */
    private var lastUpload = 0L
    private var lastDownload = 0L

    suspend fun applyState(snapshot: TunnelState) {
        val previous = lastConnection
        val active = currentEntry
        // Totals only grow while an entry is open; otherwise startConnection seeds them from the
        // snapshot.
        if (active != null) {
            // A counter smaller than the last one means it was reset, so the whole value counts as new traffic.
            val upload = snapshot.uploadBytes
            // Example: total 1000, last counter 800, new counter 120, so the total becomes 1120
            // rather than shrinking.
            uploadTotal = uploadTotal + if (upload >= lastUpload) upload - lastUpload else upload
            val download = snapshot.downloadBytes
            downloadTotal = downloadTotal + if (download >= lastDownload) download - lastDownload else download
            lastUpload = upload
            lastDownload = download
            currentEntry = active.copy(uploadBytes = uploadTotal, downloadBytes = downloadTotal)
        }
        // A repeat snapshot only updates lastConnection, so traffic-only updates are not written;
        // the new totals stay in currentEntry until the next transition saves them.
        if (previous != null && previous.status == snapshot.status && previous.activeConfigId == snapshot.activeConfigId) {
            lastConnection = snapshot
            return
        }
        when (snapshot.status) {
            // With no open entry this does nothing, because finishSession returns early.
            ConnectionState.DISCONNECTED -> finishSession(SessionHistoryStatus.DISCONNECTED, null)
            ConnectionState.CONNECTING -> startConnection(snapshot, false)
            ConnectionState.CONNECTED -> markConnected(snapshot)
            ConnectionState.RECONNECTING -> startConnection(snapshot, true)
            ConnectionState.FAILED -> {
                val status = SessionHistoryStatus.FAILED
                // A null error becomes empty, which matches no keyword and ends as "Connection
                // failed".
                val lastError = snapshot.lastError ?: ""
                val message = lastError.lowercase(Locale.ROOT)
                // Credential words are tested before transport words, so "login timeout" is an
                // authentication failure. Later branches are order-sensitive: "host unreachable"
                // matches "host" and reads as a DNS failure before the network branch is tried.
                val reason = if (!message.contains("locked") && !message.contains("expired") && !message.contains("credential") && !message.contains("uuid") && !message.contains("password") && !message.contains("login")) {
                    if (message.contains("websocket") || message.contains("ws path")) {
                        "WebSocket connection failed"
                    } else if (message.contains("reality")) {
                        "REALITY connection failed"
                    } else if (message.contains("tls") || message.contains("certificate")) {
                        "TLS connection failed"
                    } else if (message.contains("dns") || message.contains("resolve") || message.contains("host")) {
                        "DNS lookup failed"
                    } else if (message.contains("timeout") || message.contains("respond")) {
                        "Server response timed out"
                    } else if (message.contains("network") || message.contains("unreachable")) {
                        "Network was unavailable"
                    } else {
                        "Connection failed"
                    }
                } else {
                    "Account authentication failed"
                }
                finishSession(status, reason)
            }
            // DISCONNECTING leaves the entry open; it is closed only by DISCONNECTED or FAILED.
            ConnectionState.DISCONNECTING -> {}
        }
        lastConnection = snapshot
    }

    /**
     * Closes the open entry with its final totals and clears all session state; a blank error is
     * stored as a null endReason.
     */
    private suspend fun finishSession(status: SessionHistoryStatus, error: String?) {
        val active = currentEntry ?: return
        val currentTimeMillis = System.currentTimeMillis()
        val entry = active.copy(
            endedAtMillis = currentTimeMillis, status = status, uploadBytes = uploadTotal, downloadBytes = downloadTotal, endReason = if (error != null && !error.isBlank()) error else null
        )
        historyDao.saveEntry(entry)
        // Clearing the entry and config id makes the next start open a new record even for the
        // same config.
        currentEntry = null
        currentConfigId = null
        val disconnectedPhase = ConnectionState.DISCONNECTED
        uploadTotal = 0L
        downloadTotal = 0L
        lastUpload = 0L
        lastDownload = 0L
    }

    /**
     * A CONNECTED snapshot with no open entry first opens one, so that call saves twice: once
     * connecting, then connected.
     */
    private suspend fun markConnected(snapshot: TunnelState) {
        if (currentEntry == null) {
            startConnection(snapshot, false)
        }
        val active = currentEntry ?: throw IllegalArgumentException("Required value was null.")
        var currentNetwork: String? = context.getNetworkState().transport
        // The first connect time is kept across reconnects; otherwise the snapshot's time is used,
        // then the clock.
        val connectedAt: Long = active.connectedAtMillis ?: snapshot.connectedAtMillis ?: System.currentTimeMillis()
        val status = SessionHistoryStatus.CONNECTED
        val networkChanges = active.networkChanges
        val networkType = active.networkType
        // A change counts only when both the stored and the current transport are known and
        // differ. Example: stored "A", then current "Unavailable" adds 0 and keeps "A"; a later
        // "B" adds 1.
        val changeIncrement = if (networkType != "Unavailable" && currentNetwork != "Unavailable" && networkType != currentNetwork) 1 else 0
        val totalChanges = changeIncrement + networkChanges
        // "Unavailable" is never stored, so the last known transport survives an outage.
        if (currentNetwork == "Unavailable") {
            currentNetwork = null
        }
        val resolvedNetwork = currentNetwork ?: active.networkType
        val entry = active.copy(
            connectedAtMillis = connectedAt, status = status, networkType = resolvedNetwork, networkChanges = totalChanges, uploadBytes = uploadTotal, downloadBytes = downloadTotal, endReason = null
        )
        currentEntry = entry
        historyDao.saveEntry(entry)
    }

    /**
     * Either updates the open entry in place, when the config id matches, or saves the old entry
     * as interrupted and opens a new one.
     */
    private suspend fun startConnection(snapshot: TunnelState, reconnecting: Boolean) {
        val reconnectIncrement = if (reconnecting) 1 else 0
        val configId = snapshot.activeConfigId
        // Two null config ids also count as the same config.
        if (currentEntry != null && currentConfigId == configId) {
            val active = currentEntry ?: throw IllegalArgumentException("Required value was null.")
            var currentNetwork: String? = context.getNetworkState().transport
            val status = if (reconnecting) SessionHistoryStatus.RECONNECTING else SessionHistoryStatus.CONNECTING
            // Only RECONNECTING raises the count; CONNECTING keeps it.
            val reconnectCount = active.reconnectCount + reconnectIncrement
            val networkChanges = active.networkChanges
            val networkType = active.networkType
            val changeIncrement = if (networkType != "Unavailable" && currentNetwork != "Unavailable" && networkType != currentNetwork) 1 else 0
            val totalChanges = changeIncrement + networkChanges
            if (currentNetwork == "Unavailable") {
                currentNetwork = null
            }
            currentEntry = active.copy(
                status = status, networkType = currentNetwork ?: active.networkType, networkChanges = totalChanges, reconnectCount = reconnectCount, uploadBytes = uploadTotal, downloadBytes = downloadTotal, endReason = null
            )
        } else {
            val previous = currentEntry
            if (previous != null) {
                // The replaced entry keeps the byte totals it last held.
                val interrupted = previous.copy(endedAtMillis = System.currentTimeMillis(), status = SessionHistoryStatus.INTERRUPTED, endReason = "A different config was started")
                historyDao.saveEntry(interrupted)
            }
            val config = if (configId == null) null else configRepository.findConfig(configId)
            currentConfigId = configId
            // The counters start at the snapshot's values, so traffic already on them counts
            // toward this session and later deltas are measured from here.
            val upload = snapshot.uploadBytes
            uploadTotal = upload
            val download = snapshot.downloadBytes
            downloadTotal = download
            lastUpload = upload
            lastDownload = download
            val id = UUID.randomUUID().toString()
            // Name precedence: snapshot name, then stored config name, then a fixed fallback.
            val name = snapshot.activeConfigName ?: config?.name ?: "Unknown config"
            val engineMode = snapshot.engineMode
            // The config's type wins; otherwise engine mode is checked in this order, so
            // "load-balance-ssh" yields LOAD BALANCE, not SSH.
            val typeName: String = config?.type?.name ?: if (engineMode?.startsWith("lan-client") == true) {
                "LAN SHARE"
            } else if (engineMode?.startsWith("load-balance") == true) {
                "LOAD BALANCE"
            } else if (engineMode != null && engineMode.contains("ssh", ignoreCase = true)) {
                "SSH"
            } else if (engineMode != null && engineMode.contains("xray", ignoreCase = true)) {
                "XRAY"
            } else {
                "UNKNOWN"
            }
            val currentTimeMillis = System.currentTimeMillis()
            val status = if (reconnecting) SessionHistoryStatus.RECONNECTING else SessionHistoryStatus.CONNECTING
            val networkType = context.getNetworkState().transport
            // Opened by RECONNECTING, the entry starts with a reconnect count of 1.
            currentEntry = SessionHistoryEntry(
                id = id,
                configName = name,
                protocol = typeName,
                startedAtMillis = currentTimeMillis,
                status = status,
                networkType = networkType,
                reconnectCount = reconnectIncrement,
                uploadBytes = uploadTotal,
                downloadBytes = downloadTotal
            )
        }
        // Both branches leave currentEntry set, and it is saved either way.
        val toSave = currentEntry ?: throw IllegalArgumentException("Required value was null.")
        historyDao.saveEntry(toSave)
    }

    /**
     * Static entry point that forwards each snapshot to applyState.
     */
    companion object {
        /** Each tunnel state the manager is fed (StatusUpdater kind 7). */
        @JvmStatic
        suspend fun onTunnelState(manager: SessionManager, state: TunnelState) = manager.applyState(state)
    }
}
