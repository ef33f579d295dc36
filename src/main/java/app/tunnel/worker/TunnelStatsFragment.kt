/*
 * Drives the statistics screen: it binds the layout, starts three watchers in the view's lifecycle
 * scope, and render turns each TunnelState into the connection label, duration, totals, chart
 * reset and error line. Traffic history and publicIpText live on the fragment rather than the
 * view, so render reapplies the IP text after the view is rebuilt. statsBinding is set only from
 * onCreateView to onDestroyView. probe fetches the exit IP through the tunnel's SOCKS port for the
 * public IP check.
 */
package app.tunnel.worker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.session.PublicIpClickListener
import app.session.SessionHistoryFragment
import app.tunnel.ConnectionState
import app.tunnel.SocksHealthProbe
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelState
import com.braroro.app.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale

/**
 * The statistics screen (StatusUpdater kind 1 renders each tunnel state; the worker loops refresh
 * the duration and traffic once a second; PublicIpClickListener checks the public IP).
 */
class TunnelStatsFragment : Fragment() {
    /**
     * Null before onCreateView and after onDestroyView; code that may finish late, such as the
     * public IP check, reads this with a null check instead of using binding.
     */
    @JvmField var statsBinding: StatisticsBinding? = null
    @JvmField var tunnelState: TunnelState = TunnelState(ConnectionState.DISCONNECTED, null, null, 0)
    @JvmField val trafficHistory = TrafficHistory()
    /**
     * The connectedAtMillis of the session the chart currently shows; a different value in a
     * connected state means a new session.
     */
    @JvmField var chartSessionStart: Long? = null
    @JvmField var publicIpJob: Job? = null
    @JvmField var publicIpText: String? = null

    /** Fails before onCreateView and after onDestroyView. */
    val binding: StatisticsBinding
        get() = requireBinding()

    fun requireBinding(): StatisticsBinding = requireNotNull(statsBinding)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_statistics, container, false)
        // Any missing id fails at once, with the resource name in the message.
        fun <T : View> find(id: Int): T = ViewBindings.findChildViewById(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // The layout's root must be a ScrollView or this cast throws.
        statsBinding = StatisticsBinding(
            view as ScrollView, find(R.id.connectionText), find(R.id.durationText), find(R.id.totalText),
            find(R.id.speedText), find(R.id.trafficChart), find(R.id.publicIpValue), find(R.id.checkIpButton),
            find(R.id.errorText),
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.checkIpButton.setOnClickListener(PublicIpClickListener(1, this))
        // The watchers run in the view lifecycle's scope, so they stop when the view is destroyed
        // and start again with a new view.
        viewLifecycleOwner.lifecycleScope.launch { watchTunnelState() }
        viewLifecycleOwner.lifecycleScope.launch { watchDuration() }
        viewLifecycleOwner.lifecycleScope.launch { watchTraffic() }
    }

    /** Shows one tunnel state (StatusUpdater kind 1). */
    fun render(state: TunnelState) {
        val fragment = this
        fragment.tunnelState = state
        val activeMs = state.connectedAtMillis
        val lastError = state.lastError
        // formatDuration measures from connectedAtMillis to now, so a state without a connection
        // time shows 00:00:00.
        fragment.binding.durationText.text = fragment.getString(R.string.stats_duration_format, formatDuration(activeMs))
        fragment.binding.totalText.text = fragment.getString(R.string.stats_total_format, formatBytes(state.uploadBytes), formatBytes(state.downloadBytes))

        val activeLabel = when (state.status) {
            ConnectionState.CONNECTED -> {
                val mode = state.engineMode
                // Checks run in this order and ignore case, so a mode such as ssh-load-balance
                // gets the load-balance label.
                when {
                    mode != null && mode.contains("load-balance", true) -> fragment.getString(R.string.drawer_load_balance)
                    mode != null && mode.contains("ssh", true) -> fragment.getString(R.string.stats_ssh_tunnel)
                    mode != null && mode.contains("xray", true) -> fragment.getString(R.string.stats_xray_tunnel)
                    else -> fragment.getString(R.string.stats_secure_tunnel)
                }
            }
            ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> fragment.getString(R.string.diagnostics_preparing_connection_short)
            else -> fragment.getString(R.string.diagnostics_standby)
        }
        fragment.binding.connectionText.text = fragment.getString(R.string.stats_connection_format, activeLabel)

        val emptyPts = emptyList<SpeedSample>()
        // Any status other than CONNECTED clears the samples and counters and shows zero speed, so
        // the next connection starts a fresh chart.
        if (state.status != ConnectionState.CONNECTED) {
            fragment.chartSessionStart = null
            fragment.trafficHistory.samples.clear()
            fragment.trafficHistory.lastTxBytes = null
            fragment.trafficHistory.lastRxBytes = null
            fragment.trafficHistory.lastSampleTime = null
            fragment.binding.trafficChart.setSamples(emptyPts)
            fragment.binding.speedText.text = fragment.getString(R.string.stats_speed_format, "0 B", "0 B")
        } else if (fragment.chartSessionStart != activeMs) {
            // A new session started: reset the chart
            fragment.chartSessionStart = activeMs
            // For example, a reconnect whose connectedAtMillis is 5000 instead of 1000 drops the
            // old samples, while a null start time with a null chartSessionStart causes no reset.
            fragment.trafficHistory.samples.clear()
            fragment.trafficHistory.lastTxBytes = null
            fragment.trafficHistory.lastRxBytes = null
            fragment.trafficHistory.lastSampleTime = null
            fragment.binding.trafficChart.setSamples(emptyPts)
        }

        fragment.binding.publicIpValue.text = fragment.publicIpText
        // A blank error keeps its text but is hidden, and a null one clears the text.
        fragment.binding.errorText.visibility = if (lastError != null && !lastError.isBlank()) View.VISIBLE else View.GONE
        fragment.binding.errorText.text = lastError ?: ""
    }

    /**
     * The public IP the tunnel's exit shows (SuspendActionContinuation kind 3): the trace page of
     * SocksHealthProbe's second target, fetched through the tunnel's SOCKS endpoint, names it on
     * its "ip=" line. Blocks; throws when the page can't be read or names no IP.
     */
    fun probe(host: String, port: Int): String {
        val target = SocksHealthProbe.PROBE_TARGETS[1]
        // Uses the second probe target; use closes the socket on every path, and each read waits
        // at most 10 seconds before throwing.
        SocksTunnelClient.openSocksTunnel(host, port, target.host, target.port).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(
                ("GET " + target.path + " HTTP/1.1\r\nHost: " + target.hostHeader + "\r\nConnection: close\r\n\r\n").toByteArray()
            )
            // Connection: close makes the server end the stream, which readBytes needs before it
            // returns.
            val page = socket.getInputStream().readBytes().decodeToString()
            return page.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("ip=") }?.removePrefix("ip=")
                ?.takeIf { it.isNotBlank() } ?: throw IOException("No IP in the answer.")
        }
    }

    override fun onDestroyView() {
        // The pending IP check is cancelled before the binding is dropped.
        publicIpJob?.cancel()
        statsBinding = null
        super.onDestroyView()
    }

    companion object {
        /** Elapsed time since connectedAtMillis as HH:MM:SS; 00:00:00 without a connection. */
        @JvmStatic
        fun formatDuration(connectedAtMillis: Long?): String {
            // A connection time in the future gives zero rather than a negative duration; for
            // example, 3725 seconds formats as 01:02:05, and hours past 99 print with more digits.
            val seconds = if (connectedAtMillis == null) 0L else ((System.currentTimeMillis() - connectedAtMillis) / 1000).coerceAtLeast(0L)
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
        }

        @JvmStatic
        fun formatBytes(bytes: Long): String = SessionHistoryFragment.formatBytes(bytes)
    }
}
