package app.tunnel.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.ActivityContext
import app.data.store.ExportOptions
import app.tunnel.TunnelHelpers
import app.util.ByteUtils
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.Continuation
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Export a load balance group. `asLink=true` copies the exported payload to the
 * clipboard; otherwise it is written to a `.1ftnl` file. The password char-array
 * is wiped once the payload has been built.
 */
suspend fun exportConfigCoroutine(
    fragment: LoadBalanceFragment,
    asLink: Boolean,
    password: CharArray?,
    group: LoadBalanceGroup,
    context: Context,
    firstConfig: TunnelConfig,
    secondConfig: TunnelConfig,
    exporter: ExportOptions
) {
    val payload = try {
        withContext(Dispatchers.IO) {
            LoadBalanceShareCoroutine(group, firstConfig, secondConfig, exporter, password, asLink, null).invokeSuspend(Unit) as String
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of being reported to
        // the user as a failed export.
        throw e
    } catch (e: Exception) {
        fragment.showToast(e.message
            ?: fragment.getString(
                if (asLink) R.string.config_toast_export_link_failed
                else R.string.config_toast_export_file_failed
            ))
        return
    } finally {
        // Runs on success, failure and cancellation alike, so the password is wiped on every path
        // out of the build step.
        password?.let { ByteUtils.wipe(it) }
    }
    if (asLink) {
        val act = fragment.requireHost()
        // The payload is copied only when the host is an ActivityContext; with any other host it
        // is dropped without a message.
        if (act is ActivityContext) (act as MainActivity).copyToClipboard("1FTunnel Load Balance", payload)
        return
    }
    // Otherwise write a file named after the group, keeping only safe characters
    val sanitizedName = Pattern.compile("[^A-Za-z0-9._-]").matcher(group.name).replaceAll("_")
    // Spaces and symbols become underscores, so only an empty group name leaves this blank, giving
    // "config.1ftnl".
    val baseName = if (sanitizedName.isBlank()) "config" else sanitizedName
    val filename = "$baseName.1ftnl"
    val pending = PendingFileExport(filename, payload)
    // Up to API 28, ask for WRITE_EXTERNAL_STORAGE first and keep the export pending.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        TunnelHelpers.checkPermissionCompat(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
    ) {
        fragment.pendingExport = pending
        fragment.importLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    fragment.startExport(pending)
}

/**
 * [exportConfigCoroutine] as a block that ExportConfigCallback launches on the view lifecycle. The
 * continuation argument is always null and is not kept.
 */
class ExportConfigCoroutine(
    private val fragment: LoadBalanceFragment,
    private val asLink: Boolean,
    private val password: CharArray?,
    private val group: LoadBalanceGroup,
    private val context: Context,
    private val firstConfig: TunnelConfig,
    private val secondConfig: TunnelConfig,
    private val exporter: ExportOptions,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        exportConfigCoroutine(fragment, asLink, password, group, context, firstConfig, secondConfig, exporter)
}
