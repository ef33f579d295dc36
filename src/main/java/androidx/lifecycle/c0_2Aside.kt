/*
 * Dispatches one suspend entry point over a numeric kind. The constructor stores two untyped
 * slots, primary and secondary, and invoke casts them (and its receiver) to whatever the chosen
 * kind needs. Kind 3 runs a save block and turns ordinary exceptions into a message on a
 * StorageFragment. Kind 15 polls the tunnel state every five seconds while it stays connected.
 * Kind 18 checks a LAN gateway and resets a foreground service before connecting through it. The
 * remaining kinds forward the stored slots to helpers in other packages, and only kinds 5, 13 and
 * 17 return something other than Unit: the value their call produces.
 */
package androidx.lifecycle

// Kinds of c0_2 (c0_2.kt) set aside, kept as they were. They have no caller in the app and read
// shrinker-merged library internals (DataStore's migration initializer and actor, flow operators:
// kinds 4 to 8 and 16) or classes that exist nowhere in the tree (StorageFragment for 3, the lambda
// a3.g_2 for 13, TunnelStateManager/SshManager for 15, AppContainer's host-key store for 17,
// LanGatewayConfig/ConnectFailure/FailureClassifier for 18). This file stays out of the build; the
// kinds that the app runs are in c0_2.kt.

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppLanguage
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import config.ConfigListFragment
import di.AppContainer
import gateway.LanGatewayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.tunnel.ui.LoadBalanceFragment
import app.actions.PayloadFragment
import repository.AppDataStore
import app.data.store.ConfigRepository
import ssh.ConnectFailure
import ssh.SshManager
import storage.StorageFragment
import tunnel.ExitInfoMonitor
import tunnel.ExitInfoReader
import tunnel.FailureClassifier
import tunnel.TunnelStateManager
import tunnel.TunnelStatus
import util.UiHelpers
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger


/**
 * The slots are untyped so one class can carry the arguments of every kind. Their real types are
 * fixed only by the cast in the branch a kind selects, so a mismatched pair fails with
 * ClassCastException when invoked, not when built.
 */
class c0_2(
    private val primary: Any?,
    private val secondary: Any?,
    private val kind: Int,
) {

    /**
     * Storage save form: kind 3, with the block as primary and the fragment as secondary.
     */
    constructor(block: suspend () -> Any?, fragment: StorageFragment) : this(block, fragment, 3)

    /**
     * Kind 5 form: the block is later called with the b field of data.
     */
    constructor(block: suspend (Any?) -> Any?, data: n0.c_2) : this(block, data, 5)

    /**
     * Only kinds 4, 7, 8, 15 and 16 read the receiver; the other kinds ignore it.
     */
    suspend operator fun invoke(receiver: Any?): Any? = when (kind) {
        3 -> runSave()
        4 -> runMigrations(receiver as n0.j)
        5 -> passThrough()
        6 -> consumeMessages()
        7 -> collectToProducer(receiver as l4.p_2)
        8 -> collectInto(receiver as FlowCollector<Any?>)
        13 -> runOnIo()
        15 -> monitorConnection(receiver as CoroutineScope)
        16 -> collectConfigs(receiver as FlowCollector<Any?>)
        17 -> readHostKey()
        18 -> startLanGateway()
    }

    private suspend fun runSave(): Any? {
        val fragment = secondary as StorageFragment
        try {
            (primary as suspend () -> Any?)()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
            // instead of showing a save error.
            throw e
        } catch (e: Exception) {
            // A fragment without a context shows nothing; the exception is then swallowed and Unit
            // returned.
            val context = fragment.context ?: return Unit
            val fallback = fragment.getString(R.string.storage_save_failed)
            fragment.showMessage(UiHelpers.errorMessage(context, e, fallback))
        }
        return Unit
    }

    private suspend fun runMigrations(api: n0.j): Any? {
        i2.h_2.c(secondary as List<Any?>, api)
        return Unit
    }

    private suspend fun passThrough(): Any? =
        (primary as suspend (Any?) -> Any?)((secondary as n0.c_2).b)

    /**
     * Handles messages while the shared counter says work is pending. Each pass checks that the
     * scope is still active, receives one message, hands it to the handler and decrements the
     * counter, and the loop ends when the decrement reaches zero. For example, a counter of 3
     * handles three messages, going 3, 2, 1, 0.
     */
    private suspend fun consumeMessages(): Any? {
        val actor = secondary as j3.e_2
        val remaining = (actor.d as a0_2).h as AtomicInteger
        // A counter already at zero would decrement past zero and miss the exit test, so entry
        // requires a positive count and throws IllegalStateException otherwise.
        check(remaining.get() > 0)
        do {
            (actor.a as CoroutineScope).coroutineContext.ensureActive()
            val message = (actor.c as ReceiveChannel<Any?>).receive()
            (actor.b as suspend (Any?) -> Any?)(message)
        } while (remaining.decrementAndGet() != 0)
        return Unit
    }

    private suspend fun collectToProducer(scope: l4.p_2): Any? {
        (secondary as n4.e_2).a(scope)
        return Unit
    }

    private suspend fun collectInto(collector: FlowCollector<Any?>): Any? {
        (secondary as n4.f_2).d(collector)
        return Unit
    }

    private suspend fun runOnIo(): Any? =
        withContext(
            Dispatchers.IO,
            a3.g_2(primary as String, secondary as Int?, null, 10) as suspend CoroutineScope.() -> Any?,
        )

    /**
     * Waits five seconds before the first check and between checks. It ends as soon as the scope
     * is inactive or the status is no longer CONNECTED.
     */
    private suspend fun monitorConnection(scope: CoroutineScope): Any? {
        val manager = secondary as TunnelStateManager
        if (!scope.isActive) return Unit
        delay(5000L)
        while (true) {
            val snapshot = manager.state.value
            if (snapshot.status != TunnelStatus.CONNECTED) return Unit
            // LAN client and load-balance modes skip the SSH health check.
            if (!g4.x_2.e0(snapshot.mode, "lan-client") && !g4.x_2.e0(snapshot.mode, "load-balance")) {
                val connection = SshManager.connection
                val session = connection.session
                val healthMonitor = connection.healthMonitor
                // The SSH link counts as healthy when a session exists and is connected, and there
                // is either no health monitor or one that reports healthy.
                val sshHealthy = session != null && session.isConnected &&
                    (healthMonitor == null || healthMonitor.isHealthy())
                // A broken SSH link is tolerated while the fallback tunnel runs; otherwise the
                // manager is told the connection is lost and monitoring ends.
                if (!sshHealthy && !SshManager.fallbackTunnel.isRunning()) {
                    TunnelStateManager.handleConnectionLost(manager)
                    return Unit
                }
            }
            val forward = SshManager.forwardInfo()
            // Ports are synced only when forward info exists and either port differs from the
            // snapshot, so the state is not rewritten on every pass.
            if (forward != null &&
                (forward.localPort != snapshot.localPort || forward.remotePort != snapshot.remotePort)
            ) {
                // StateFlow.update may rerun this lambda under contention. The new ports are
                // applied only if the state is still CONNECTED to the same host and config that
                // the snapshot saw, so a switch made meanwhile is left untouched.
                manager.state.update { current ->
                    if (current.status == TunnelStatus.CONNECTED && current.host == snapshot.host &&
                        current.configId == snapshot.configId
                    ) {
                        current.copy(localPort = forward.localPort, remotePort = forward.remotePort)
                    } else {
                        current
                    }
                }
            }
            if (!scope.isActive) return Unit
            delay(5000L)
        }
    }

    /**
     * Reads the app data store's data and collects it through wrappers into the given collector,
     * together with the repository and two fresh helper objects.
     */
    private suspend fun collectConfigs(collector: FlowCollector<Any?>): Any? {
        val repository = secondary as ConfigRepository
        val latest = y3.s_2()
        val seen = y3.o_2()
        val data = (AppDataStore.of(repository.context).h as n0.g_2).m()
        b0.c_2(p2.d_2(data, 1), r2.e_2(3, null, 0)).p(n4.j(seen, repository, collector, latest))
        return Unit
    }

    /**
     * Looks up the host key by the host string in primary and the port of the SSH config in
     * secondary, and returns find's result unchanged.
     */
    private suspend fun readHostKey(): Any? =
        AppContainer.sshHostKeyStore.find(primary as String, (secondary as SshConfig).port)

    private suspend fun startLanGateway(): Any? {
        val gateway = primary as LanGatewayConfig
        val address = gateway.address
        val service = secondary as TunnelForegroundService
        // The address checks take priority: a failing address is reported even when the port is
        // also bad. With a passing address, port 0 or 70000 yields the port message, while port 22
        // passes.
        val error = when {
            g4.p_2.s0(address) || address.any { a.a_2.I(it) } -> "LAN gateway address is invalid."
            gateway.port in 1..65535 -> null
            else -> "LAN gateway port is invalid."
        }
        // A rejected gateway is reported as a failure and the tunnel is stopped before any service
        // field changes.
        if (error != null) {
            AppContainer.tunnelStateManager().reportFailure(error)
            TunnelForegroundService.stopTunnel(service)
            return Unit
        }
        // Clears retry and failure bookkeeping and makes the gateway the only target, so config or
        // group state from an earlier session does not carry over.
        service.userStopped = false
        service.isReconnecting = false
        service.retryCount = 0
        service.lastFailure = null
        service.activeConfig = null
        service.lanGateway = gateway
        service.activeGroup = null
        AppContainer.trafficMonitor().reset()
        AppContainer.tunnelStateManager().startConnecting("Shared Tunnel $address")
        // The VPN engine and SSH client are stopped after the connecting state is announced and
        // before the gateway connect, so no earlier session is still running when it starts.
        AppContainer.vpnEngine().stop()
        AppContainer.sshClient().disconnect()
        val result = TunnelForegroundService.connectGateway(service, gateway, false)
        // Only a ConnectFailure result needs action here; any other result leaves the connecting
        // state set above.
        if (result is ConnectFailure) {
            val message = result.message
            TunnelForegroundService.recordFailure(service, message)
            // Failures that FailureClassifier deems retryable go through handleFailure; all others
            // stop the tunnel at once.
            if (FailureClassifier.isRetryable(message)) {
                service.handleFailure("LAN gateway connection failed", true, null)
            } else {
                TunnelForegroundService.stopTunnel(service)
            }
        }
        return Unit
    }

}
