package app.tunnel.ui

import app.AppServices
import app.tunnel.worker.TunnelStatsFragment
import app.ui.config.ConfigFragment
import com.braroro.app.R
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.Continuation

/**
 * Coroutine bodies chosen by kind, launched by several screens. Kind 3 checks the public IP on the
 * statistics screen; kind 16 duplicates a config from the config screen's popup (first: the config,
 * second: the fragment).
 */
class SuspendActionContinuation(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) :
        this(first, second, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            3 -> checkPublicIp()
            16 -> duplicateConfig()
            else -> throw IllegalStateException("No body for kind $kind")
        }
    }

    /** Shows the public IP seen through the tunnel (first: the statistics screen, second/third: its SOCKS host and port). */
    private suspend fun checkPublicIp() {
        val stats = first as TunnelStatsFragment
        val result = withContext(Dispatchers.IO) { runCatching { stats.probe(second as String, third as Int) } }
        stats.publicIpText = result.getOrElse {
            stats.getString(R.string.stats_public_ip_failed_format, it.message ?: it.javaClass.simpleName)
        }
        val binding = stats.statsBinding ?: return
        binding.publicIpValue.text = stats.publicIpText
        binding.checkIpButton.isEnabled = true
    }

    private suspend fun duplicateConfig() {
        val config = first as TunnelConfig
        val fragment = second as ConfigFragment
        try {
            val copy = config.copy(
                id = UUID.randomUUID().toString(),
                name = duplicateName(config.name, fragment.allConfigs),
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                fingerprint = null,
            )
            AppServices.getConfigRepository().saveConfig(copy)
            fragment.showToast(fragment.getString(R.string.config_toast_duplicated_format, copy.name))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fragment.showToast(fragment.errorMessage(e, R.string.config_toast_invalid_config))
        }
    }

    companion object {
        private val numberedSuffix = Regex(" \\(([1-9]\\d{0,2})\\)$")

        /** "Name" becomes "Name (2)", or the first free number; case is ignored. */
        @JvmStatic
        fun duplicateName(name: String, existing: List<TunnelConfig>): String {
            val taken = existing.mapTo(HashSet()) { it.name.trim().lowercase(Locale.ROOT) }
            val base = name.trim().replace(numberedSuffix, "")
            var n = 2
            while ("$base ($n)".lowercase(Locale.ROOT) in taken) n++
            return "$base ($n)"
        }
    }
}
