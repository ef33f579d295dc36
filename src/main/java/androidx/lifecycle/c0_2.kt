package androidx.lifecycle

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
import app.ui.config.ConfigFragment
import app.AppServices
import app.tunnel.TunnelHelpers
import kotlin.coroutines.Continuation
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
import kotlinx.coroutines.launch
import v4.ServiceIntents
import kotlinx.coroutines.withContext
import app.tunnel.ui.LoadBalanceFragment
import app.actions.PayloadFragment
import repository.AppDataStore
import app.data.store.ConfigRepository
import ssh.ConnectFailure
import ssh.SshManager
import storage.StorageFragment
import app.actions.StatusUpdater
import app.tunnel.ExitDiagnostics
import app.tunnel.SessionManager
import tunnel.FailureClassifier
import tunnel.TunnelStateManager
import app.tunnel.ConnectionState
import errors.ErrorMessages
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

// Version stored once the language prompt has been shown.
private const val LANGUAGE_PROMPT_VERSION = 129

// Suspend bodies selected by kind; invoke runs the one for this instance. Java builds two-capture
// kinds as (primary, secondary, continuation, kind) and one-capture kinds as (captured,
// continuation, kind); the continuation is always null there and is not kept.
class c0_2(
    private val primary: Any?,
    private val secondary: Any?,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (Any?) -> Any? {
    /**
     * The one capture is what the kinds read as secondary; primary stays null.
     */
    constructor(captured: Any?, continuation: Continuation<*>?, kind: Int) : this(null, captured, continuation, kind)

    /**
     * This leaves primary null, so it only suits kinds that never read primary.
     */
    constructor(secondary: Any?, kind: Int) : this(null, secondary, null, kind)

    /**
     * Binds kind 3 (runSave).
     */
    constructor(block: suspend () -> Any?, fragment: StorageFragment) : this(block, fragment, null, 3)

    /**
     * Binds kind 5 (passThrough).
     */
    constructor(block: suspend (Any?) -> Any?, data: n0.c_2) : this(block, data, null, 5)

    /**
     * The receiver is cast to what each kind expects, and a mismatch throws ClassCastException.
     * Any kind outside 0 to 18 runs deleteConfig.
     */
    override suspend operator fun invoke(receiver: Any?): Any? = when (kind) {
        0 -> runBlock(receiver as CoroutineScope)
        1 -> saveGroup()
        2 -> refreshTemplates()
        3 -> runSave()
        4 -> runMigrations(receiver as n0.j)
        5 -> passThrough()
        6 -> consumeMessages()
        7 -> collectToProducer(receiver as l4.p_2)
        8 -> collectInto(receiver as FlowCollector<Any?>)
        9 -> emitValue(receiver)
        10 -> applyLanguage()
        11 -> showLanguagePrompt()
        12 -> openConfig()
        13 -> runOnIo()
        14 -> refreshExitInfo()
        15 -> monitorConnection(receiver as CoroutineScope)
        16 -> collectConfigs(receiver as FlowCollector<Any?>)
        17 -> readHostKey()
        18 -> startLanGateway()
        else -> deleteConfig()
    }

    private suspend fun runBlock(scope: CoroutineScope): Any? {
        (secondary as suspend (CoroutineScope) -> Any?)(scope)
        return Unit
    }

    private suspend fun saveGroup(): Any? {
        val fragment = secondary as LoadBalanceFragment
        try {
            val repository = AppServices.getLoadBalanceGroupRepository()
            val id = (primary as LoadBalanceGroup).id
            q2.p_2.o(AppDataStore.of(repository.context), d3.b0_2(repository, id, null, 3))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The fragment may have detached while saving. getString needs an attached context, so
            // the message is skipped then.
            if (fragment.context != null) {
                fragment.showMessage(fragment.getString(R.string.storage_save_failed))
            }
        }
        return Unit
    }

    private suspend fun refreshTemplates(): Any? {
        val fragment = secondary as PayloadFragment
        fragment.templates = AppServices.getPayloadTemplateRepository().templates.first()
        val draft = AppServices.getPayloadTemplateRepository().loadDraft()
        val binding = fragment.binding
        // A null binding means the view is gone. The templates are still stored, but the selection
        // and editor text are not touched.
        if (binding != null) {
            fragment.selectedTemplate = fragment.templates.firstOrNull { it.id == draft.selectedTemplateId }
            (binding.c as EditText).setText(draft.payload)
        }
        return Unit
    }

    private suspend fun runSave(): Any? {
        val fragment = secondary as StorageFragment
        try {
            (primary as suspend () -> Any?)()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A detached fragment gets no message and the failure is dropped.
            val context = fragment.context ?: return Unit
            val fallback = fragment.getString(R.string.storage_save_failed)
            fragment.showMessage(ErrorMessages.describe(context, e, fallback))
        }
        return Unit
    }

    private suspend fun runMigrations(api: n0.j): Any? {
        i2.h_2.c(secondary as List<Any?>, api)
        return Unit
    }

    private suspend fun passThrough(): Any? =
        (primary as suspend (Any?) -> Any?)((secondary as n0.c_2).b)

    private suspend fun consumeMessages(): Any? {
        val actor = secondary as j3.e_2
        val remaining = (actor.d as a0_2).h as AtomicInteger
        // The counter must be positive on entry. Each pass handles one message and then
        // decrements, so the loop ends when the count reaches zero. Starting at 2 with no other
        // changes, exactly two messages are handled.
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

    private suspend fun emitValue(value: Any?): Any? {
        (secondary as FlowCollector<Any?>).emit(value)
        return Unit
    }

    private suspend fun applyLanguage(): Any? {
        val language = secondary as AppLanguage
        val result = runCatching {
            val settings = AppServices.getSettingsRepository().settings.first()
            AppServices.getSettingsRepository().save(
                settings.copy(language = language, languagePromptShownVersion = LANGUAGE_PROMPT_VERSION),
            )
        }
        // The locale is applied only after the setting is saved, so the shown and stored language
        // never diverge. A failed save leaves both unchanged.
        if (result.isSuccess) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
        }
        return Unit
    }

    private suspend fun showLanguagePrompt(): Any? {
        val activity = secondary as MainActivity
        val settings = runCatching { AppServices.getSettingsRepository().settings.first() }.getOrNull()
        // No prompt when settings can't be read, when it was already shown for this version, or
        // when the activity is going away.
        if (settings == null || settings.languagePromptShownVersion == LANGUAGE_PROMPT_VERSION ||
            activity.isFinishing || activity.isDestroyed
        ) {
            return Unit
        }
        val onIndonesian = { activity.lifecycleScope.launch { c0_2(AppLanguage.INDONESIAN, null, 10)(null) } }
        val onEnglish = { activity.lifecycleScope.launch { c0_2(AppLanguage.ENGLISH, null, 10)(null) } }
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_language, null, false)
        // Holds the ID of the lookup that failed, so the exception below names the missing view.
        var missingId = R.id.languageEnglishButton
        val englishButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
        if (englishButton != null) {
            missingId = R.id.languageIndonesianButton
            val indonesianButton = ViewBindings.findChildViewById<MaterialButton>(view, missingId)
            if (indonesianButton != null) {
                val layout = view as LinearLayout
                val dialog = MaterialAlertDialogBuilder(activity)
                    .setView(layout)
                    .setCancelable(false)
                    .create()
                indonesianButton.setOnClickListener { dialog.dismiss(); onIndonesian() }
                englishButton.setOnClickListener { dialog.dismiss(); onEnglish() }
                dialog.show()
                return Unit
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    private suspend fun openConfig(): Any? {
        val activity = secondary as MainActivity
        val config = AppServices.getConfigRepository().findConfig(primary as String)
        if (config != null) {
            TunnelHelpers.startServiceCompat(activity, ServiceIntents.buildStartIntent(activity, config.id))
        } else {
            val message = activity.getString(R.string.main_config_unavailable)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
        return Unit
    }

    private suspend fun runOnIo(): Any? =
        withContext(
            Dispatchers.IO,
            a3.g_2(primary as String, secondary as Int?, null, 10) as suspend CoroutineScope.() -> Any?,
        )

    private suspend fun refreshExitInfo(): Any? {
        // The session manager: it logs why the process last ended, then follows the tunnel state.
        val monitor = secondary as SessionManager
        val record = runCatching { ExitDiagnostics.findLastExit(monitor.context) }.getOrNull()
        // The exit is recorded on every run, even without a record, in which case the key is null.
        val newExits = monitor.exitEventStore.recordExit(System.currentTimeMillis(), record?.kind?.key)
        val logger = monitor.logger
        if (record != null) {
            val reason = record.kind
            // A warning is logged only for newly counted exits or reasons flagged to always
            // report.
            if (newExits > 0 || reason.alwaysReport) {
                logger.logWarning(reason.message)
                val detail = record.detail
                if (detail != null) {
                    val lines = detail.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
                    logger.logInfo("Exit detail: " + lines.joinToString(" ").take(200))
                }
            }
        }
        return monitor.preferences.state.collect(StatusUpdater(7, monitor))
    }

    private suspend fun monitorConnection(scope: CoroutineScope): Any? {
        val manager = secondary as TunnelStateManager
        if (!scope.isActive) return Unit
        // The first check runs 5 s after start, and later ones every 5 s.
        delay(5000L)
        while (true) {
            val snapshot = manager.state.value
            // Once the tunnel leaves CONNECTED this watcher returns for good and does not restart
            // itself.
            if (snapshot.status != ConnectionState.CONNECTED) return Unit
            // LAN client and load-balance modes skip the SSH health check.
            if (!g4.x_2.e0(snapshot.mode, "lan-client") && !g4.x_2.e0(snapshot.mode, "load-balance")) {
                val connection = SshManager.connection
                val session = connection.session
                val healthMonitor = connection.healthMonitor
                val sshHealthy = session != null && session.isConnected &&
                    (healthMonitor == null || healthMonitor.isHealthy())
                // Connection loss is reported only when SSH is unhealthy and the fallback tunnel
                // is also not running. A missing health monitor counts as healthy.
                if (!sshHealthy && !SshManager.fallbackTunnel.isRunning()) {
                    TunnelStateManager.handleConnectionLost(manager)
                    return Unit
                }
            }
            val forward = SshManager.forwardInfo()
            if (forward != null &&
                (forward.localPort != snapshot.localPort || forward.remotePort != snapshot.remotePort)
            ) {
                // The update re-checks status, host and configId against the snapshot. If the
                // tunnel reconnected elsewhere in the meantime, the new state keeps its own ports
                // instead of getting these stale ones.
                manager.state.update { current ->
                    if (current.status == ConnectionState.CONNECTED && current.host == snapshot.host &&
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

    private suspend fun collectConfigs(collector: FlowCollector<Any?>): Any? {
        val repository = secondary as ConfigRepository
        val latest = y3.s_2()
        val seen = y3.o_2()
        val data = (AppDataStore.of(repository.context).h as n0.g_2).m()
        b0.c_2(p2.d_2(data, 1), r2.e_2(3, null, 0)).p(n4.j(seen, repository, collector, latest))
        return Unit
    }

    private suspend fun readHostKey(): Any? =
        AppContainer.sshHostKeyStore.find(primary as String, (secondary as SshConfig).port)

    private suspend fun startLanGateway(): Any? {
        val gateway = primary as LanGatewayConfig
        val address = gateway.address
        val service = secondary as TunnelForegroundService
        val error = when {
            g4.p_2.s0(address) || address.any { a.a_2.I(it) } -> "LAN gateway address is invalid."
            // Valid ports are 1 to 65535. The address is checked first, so a bad address is
            // reported even when the port is bad too.
            gateway.port in 1..65535 -> null
            else -> "LAN gateway port is invalid."
        }
        if (error != null) {
            AppContainer.tunnelStateManager().reportFailure(error)
            TunnelForegroundService.stopTunnel(service)
            return Unit
        }
        // Per-session fields are reset so a retry count or failure from an earlier session does
        // not carry over. Only lanGateway stays set.
        service.userStopped = false
        service.isReconnecting = false
        service.retryCount = 0
        service.lastFailure = null
        service.activeConfig = null
        service.lanGateway = gateway
        service.activeGroup = null
        AppContainer.trafficMonitor().reset()
        AppContainer.tunnelStateManager().startConnecting("Shared Tunnel $address")
        // Any running engine and SSH session are stopped before the gateway connects.
        AppContainer.vpnEngine().stop()
        AppContainer.sshClient().disconnect()
        val result = TunnelForegroundService.connectGateway(service, gateway, false)
        if (result is ConnectFailure) {
            val message = result.message
            TunnelForegroundService.recordFailure(service, message)
            // Retryable failures go to handleFailure. Any other failure stops the tunnel.
            if (FailureClassifier.isRetryable(message)) {
                service.handleFailure("LAN gateway connection failed", true, null)
            } else {
                TunnelForegroundService.stopTunnel(service)
            }
        }
        return Unit
    }

    private suspend fun deleteConfig(): Any? {
        val config = secondary as TunnelConfig
        val fragment = primary as ConfigFragment
        // An active config is never deleted. The user is told to disconnect first and the
        // repository is not touched.
        if (ConfigFragment.isActive(config.id)) {
            fragment.showMessage(fragment.getString(R.string.config_toast_disconnect_before_delete))
            return Unit
        }
        try {
            AppServices.getConfigRepository().deleteConfigs(setOf(config.id))
            fragment.showMessage(fragment.getString(R.string.config_toast_deleted))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fragment.showMessage(fragment.errorMessage(e, R.string.config_toast_could_not_delete_selected))
        }
        return Unit
    }
}
