package app.nettools

import android.widget.TextView
import app.diagnostics.NetworkProbe
import app.tunnel.NetworkProbeTarget
import com.braroro.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The endpoint test NetToolsFragment.runEndpointTest launches: the probe (DNS, then TCP to the
 * first three addresses) runs off the main thread, then the result is shown green or red and the
 * test buttons are enabled again.
 */
class EndpointTestTask(
    private val target: NetworkProbeTarget,
    private val fragment: NetToolsFragment,
    private val resultView: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = withContext(Dispatchers.IO) { NetworkProbe.probe(target.host, target.port) }
            val text = if (result.success) {
                fragment.getString(R.string.nettools_result_open_format, target.label, result.connectedAddress ?: target.host, result.elapsedMillis ?: 0L)
            } else {
                fragment.getString(R.string.nettools_result_failed_format, target.label, result.error ?: "")
            }
            fragment.showResult(resultView, text, result.success)
        } finally {
            fragment.binding?.let {
                it.cancelButton.isEnabled = true
                it.deleteButton.isEnabled = true
            }
        }
    }
}
