/*
 * Runs the suspend bodies behind the config, import and export screens: saving a config, importing
 * a shared link, and writing export files to shared storage. Each body reports its outcome to the
 * user as a toast or an import-error display. CancellationException is rethrown or never caught,
 * so cancelling the coroutine is not reported as a failure. Passphrase arrays and encoded file
 * bytes are zero-filled in finally blocks, which mutates the caller's arrays.
 */
package androidx.lifecycle

import android.content.Context
import android.widget.Toast
import app.AppServices
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.TunnelConfig
import app.ui.config.ConfigFile
import app.ui.config.ConfigFragment
import app.ui.config.ExportFile
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import app.data.store.SettingsStore
import app.tunnel.ui.LoadBalanceFragment
import app.tunnel.ui.PendingFileExport
import app.tunnel.ui.StoreJob
import app.tunnel.ConfigUtils
import app.tunnel.LoadBalanceCodec
import app.tunnel.XrayLinkParser

/**
 * Suspend bodies of the config, import and export screens. Kotlin callers use the methods on a
 * d0_2(); Java launches one body as (first, second, third, continuation, kind): 2 stores a
 * load-balance export file, 3 imports a link with its passphrase, 6 saves a config.
 */
class d0_2(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * With kind 0, invoke matches no branch and returns at once, so an instance built this way is
     * only useful for calling the named methods directly.
     */
    constructor() : this(null, null, null, null, 0)

    // The shape Java's BuildersKt.launch takes: a suspend function of the launched scope.
    override suspend fun invoke(receiver: CoroutineScope) {
        // The argument slots mean different things per kind: kind 2 carries the export in first
        // and the fragment in second, while kind 6 carries the config in first. Wrong types throw
        // ClassCastException, and any other kind is a silent no-op.
        when (kind) {
            2 -> storeAndToast(second as LoadBalanceFragment, first as PendingFileExport, third as Context)
            3 -> importLoadBalance(third as MainActivity, first as String, second as CharArray?)
            6 -> saveConfig(second as ConfigFragment, first as TunnelConfig, third as () -> Unit)
        }
    }

    /**
     * coroutineScope keeps the lock held until every child the block launches has finished, not
     * just the block's own body.
     */
    suspend fun runLocked(mutex: Mutex, block: suspend CoroutineScope.() -> Unit) {
        mutex.withLock {
            coroutineScope { block() }
        }
    }

    /**
     * Dispatchers.Main.immediate skips a redispatch when the caller is already on the main thread.
     * The block's receiver is the caller's scope, not the withContext scope.
     */
    suspend fun runOnMainImmediate(
        scope: CoroutineScope,
        lifecycle: Lifecycle,
        state: Lifecycle.State,
        block: suspend CoroutineScope.() -> Unit
    ) {
        withContext(Dispatchers.Main.immediate) {
            // Runs the block for the lifecycle and state, tied to the calling scope.
            lifecycle.whenStateAtLeast(state) { scope.block() }
        }
    }

    suspend fun storeAndToast(fragment: LoadBalanceFragment, file: PendingFileExport, context: Context) {
        // The content is encoded once so the exact array handed to StoreJob can be zero-filled in
        // finally.
        val bytes = file.content.toByteArray(Charsets.UTF_8)
        try {
            // StoreJob does the write off the main thread, and its return value is the stored file
            // name used in the toast.
            val fileName = withContext(Dispatchers.IO) {
                StoreJob(context, file, bytes).run()
            }
            val displayPath = "Download/1FTunnel/$fileName"
            val message = fragment.getString(R.string.config_toast_saved_to_format, displayPath)
            fragment.showToast(message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to the generic export-failed string.
            val message = e.message ?: fragment.getString(R.string.config_toast_export_file_failed)
            fragment.showToast(message)
        } finally {
            // This runs on success, failure and cancellation alike.
            bytes.fill(0)
        }
    }

    suspend fun importLoadBalance(activity: MainActivity, link: String, password: CharArray?) {
        try {
            // Links matching LoadBalanceCodec become a load-balance group in tunnelRepository, and
            // anything else is parsed as a single config.
            if (LoadBalanceCodec.matches(link)) {
                try {
                    val group = AppServices.tunnelRepository.createLoadBalanceGroup(link, password)
                    val string = activity.getString(R.string.load_balance_imported_format, group.name)
                    Toast.makeText(activity, string, Toast.LENGTH_SHORT).show()
                    // The menu items are unchecked only when navigateSilently returns true.
                    if (MainActivity.navigateSilently(
                            activity, "screen:load-balance"
                        ) { LoadBalanceFragment() }
                    ) {
                        activity.uncheckAllMenuItems()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    MainActivity.showImportError(activity, link, e)
                }
            } else {
                // runCatching captures every Throwable from parsing or adding, and the line after
                // onSuccess hands it to showImportError.
                val result = runCatching {
                    val repo = AppServices.configRepository
                    repo.addConfig(repo.parseConfig(link, password))
                }
                result.onSuccess { config ->
                    val string = activity.getString(R.string.main_config_imported_format, config.name)
                    Toast.makeText(activity, string, Toast.LENGTH_SHORT).show()
                    // Changing the selected bottom-navigation item moves the user to the config
                    // tab after a successful import.
                    activity.binding.bottomNavigation.selectedItemId = R.id.nav_config
                }
                result.exceptionOrNull()?.let { MainActivity.showImportError(activity, link, it) }
            }
        } finally {
            // The passphrase is wiped whichever branch ran and whether or not it failed, so
            // callers must not reuse the array afterwards.
            password?.fill('\u0000')
        }
    }


    suspend fun importConfig(fragment: ConfigFragment, link: String, password: CharArray?) {
        try {
            if (LoadBalanceCodec.matches(link)) {
                try {
                    val group = AppServices.tunnelRepository.createLoadBalanceGroup(link, password)
                    fragment.showToast(fragment.getString(R.string.load_balance_imported_format, group.name))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fragment.showImportError(link, e)
                }
            } else {
                val result = runCatching {
                    // Links that XrayLinkParser recognizes are saved directly and ignore the
                    // password, while all other links go through parseConfig with it.
                    if (XrayLinkParser.findSupportedLink(link) != null) {
                        val repo = AppServices.configRepository
                        repo.saveConfig(XrayLinkParser.parseLink(link))
                    } else {
                        val repo = AppServices.configRepository
                        repo.addConfig(repo.parseConfig(link, password))
                    }
                }
                result.onSuccess { config ->
                    fragment.showToast(fragment.getString(R.string.config_toast_imported_format, config.name))
                }
                result.exceptionOrNull()?.let { fragment.showImportError(link, it) }
            }
        } finally {
            password?.fill('\u0000')
        }
    }

    suspend fun saveConfig(fragment: ConfigFragment, config: TunnelConfig, onSaved: () -> Unit) {
        val result = runCatching { AppServices.configRepository.saveConfig(config) }
        // Only cancellation is rethrown, so every other failure falls through to the onFailure
        // toast below.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (result.isSuccess) {
            fragment.showToast(fragment.getString(R.string.config_toast_saved))
            // onSaved runs only after a successful save and after the toast has been shown.
            onSaved()
        }
        // If saving failed, tell the user why.
        result.onFailure {
            fragment.showToast(fragment.errorMessage(it, R.string.config_toast_invalid_config))
        }
    }

    /**
     * Only a ConfigFile has its password wiped in finally; other ExportFile types are left
     * untouched.
     */
    suspend fun exportFile(fragment: ConfigFragment, file: ExportFile, context: Context) {
        try {
            val result = runCatching {
                // runCatching wraps the whole IO switch, so a failure inside StoreJob arrives here
                // as a failed Result rather than a thrown exception.
                withContext(Dispatchers.IO) { StoreJob(file, fragment, context).run() }
            }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            if (result.isSuccess) {
                // getOrNull is non-null on this branch because isSuccess was checked.
                val displayPath = "Download/1FTunnel/${result.getOrNull()}"
                fragment.showToast(fragment.getString(R.string.config_toast_saved_to_format, displayPath))
            } else {
                val message = result.exceptionOrNull()?.message
                    ?: fragment.getString(R.string.config_toast_export_file_failed)
                fragment.showToast(message)
            }
        } finally {
            (file as? ConfigFile)?.password?.fill('\u0000')
        }
    }
}
