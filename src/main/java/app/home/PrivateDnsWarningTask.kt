package app.home

import androidx.core.view.isGone
import app.util.getNetworkState
import com.braroro.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 等待系统完成 Private DNS 探测，并仅在真实连接可用时提示现有 DoT 通道。
 */
class PrivateDnsWarningTask(
    private val delayMs: Long,
    private val host: HomeFragment,
) {
    suspend fun run() {
        // Waits first, giving the system time to finish its Private DNS probe.
        delay(delayMs)
        val context = host.context ?: return
        val server = withContext(Dispatchers.IO) { context.getNetworkState() }
            ?.takeIf {
                // Warns only when connected, not validated, and a Private DNS server is named.
                // A snapshot without a usable network is labelled "Unavailable".
                it.transport != "Unavailable" &&
                    !it.validated &&
                    !it.privateDnsServer.isNullOrBlank()
            }
            ?.privateDnsServer
        host.binding?.let { binding ->
            binding.warningCard.isGone = server == null
            if (server != null) {
                binding.warningText.text = host.getString(R.string.home_private_dns_warning, server)
            }
        }
    }
}
