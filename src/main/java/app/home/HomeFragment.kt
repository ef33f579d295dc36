package app.home

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.ActivityContext
import app.AppServices
import app.diagnostics.NetworkCallbackAdapter
import app.diagnostics2.CheckedChangeListener
import app.diagnostics2.ItemSelectedListener
import app.diagnostics2.ScrollChangeListener
import app.diagnostics2.LogMenuClickListener
import app.diagnostics2.LogPanel
import app.diagnostics2.SettingsCollector
import app.tunnel.ConnectionState
import app.tunnel.TunnelState
import app.ui.binding2.PreferencesBinding
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Home tab: config or load-balance group picker, connect / disconnect / reconnect, network
 * settings, the selected config's note, the private-DNS warning and the log panel. Its parts live
 * in this package (HomeActionListener, MenuItemHandler, HomeStateCollector, HomeStartupTask, ...)
 * and in app.diagnostics2.LogPanel.
 */
class HomeFragment : Fragment() {
    @JvmField var binding: PreferencesBinding? = null
    /** Id of the picked entry: a config or a load-balance group; starts on the stored pick. */
    @JvmField var selectedId: String? = AppServices.getUiStateStore().selectedId()
    /** Id of the picked config whose note is shown; null for a group or no pick. */
    @JvmField var selectedConfigId: String? = null
    /** Configs whose note the user hid. */
    @JvmField val hiddenConfigIds: MutableSet<String> = HashSet()
    @JvmField var noteVisible = false
    @JvmField var noteExpanded = false
    @JvmField var noteVersion = 0
    @JvmField var noteWebView: WebView? = null
    @JvmField var status: TunnelState = AppServices.getTunnelManager().state.value
    @JvmField val configs: MutableList<TunnelConfig> = ArrayList()
    @JvmField val loadBalanceGroups: MutableList<LoadBalanceGroup> = ArrayList()
    /** The config list has arrived. */
    @JvmField var viewCreated = false
    /** The group list has arrived. */
    @JvmField var dataLoaded = false
    @JvmField var logsController: LogPanel? = null
    private var refreshJob: Job? = null
    /** Re-checks the private-DNS warning when the default network changes (kind 1). */
    private var networkCallback: NetworkCallbackAdapter? = null

    companion object {
        /** Tells a note written in HTML from plain text. */
        @JvmField
        val HTML_TAG_REGEX = Regex("<\\s*/?\\s*[A-Za-z][^>]*>")

        /** Re-renders the status card from the tunnel's current state. */
        @JvmStatic
        suspend fun refreshStatus(fragment: HomeFragment) {
            val state = AppServices.getTunnelManager().state.value
            fragment.status = state
            fragment.syncSpinnerSelection()
            fragment.renderStatus(state)
        }

        /**
         * Once both lists have arrived, keeps the pick valid (first entry when the old one is gone)
         * and shows it on the picker button.
         */
        @JvmStatic
        fun refreshConfigButton(fragment: HomeFragment) {
            val binding = fragment.binding ?: return
            if (!fragment.viewCreated || !fragment.dataLoaded) return
            val items = fragment.getItems()
            if (items.none { it.id == fragment.selectedId }) {
                fragment.selectedId = items.firstOrNull()?.id
            }
            val selected = fragment.findSelectedItem()
            binding.startButton.text = selected?.label ?: fragment.getString(R.string.home_pick_config)
            fragment.updateNote()
            fragment.renderStatus(fragment.status)
        }
    }

    fun getBinding(): PreferencesBinding = binding ?: throw IllegalArgumentException("Required value was null.")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        binding = PreferencesBinding.bindHome(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = getBinding()
        binding.startButton.setOnClickListener(HomeActionListener(this, 1))
        binding.connectButton.setOnClickListener(HomeActionListener(this, 2))
        binding.reconnectButton.setOnClickListener(HomeActionListener(this, 3))
        binding.networkSettingsButton.setOnClickListener(HomeActionListener(this, 4))
        binding.telegramChannelLink.setOnClickListener(HomeActionListener(this, 5))
        binding.telegramGroupLink.setOnClickListener(HomeActionListener(this, 6))
        binding.websiteLink.setOnClickListener(HomeActionListener(this, 7))
        binding.noteToggleButton.setOnClickListener(HomeActionListener(this, 0))

        val panel = LogPanel(
            this, binding.logAnchor, binding.logControlBar, binding.logLevelSpinner,
            binding.logClearButton, binding.logShareButton, binding.logActionButton, binding.logToggleButton,
            binding.logAutoScrollSwitch, binding.logScroll, binding.logText, binding.contentGroup as NestedScrollView,
        )
        logsController = panel
        binding.logShareButton.setOnClickListener(LogMenuClickListener(panel, 0))
        binding.logClearButton.setOnClickListener(LogMenuClickListener(panel, 1))
        binding.logActionButton.setOnClickListener(LogMenuClickListener(panel, 2))
        binding.logToggleButton.setOnClickListener(LogMenuClickListener(panel, 3))
        binding.logAutoScrollSwitch.setOnCheckedChangeListener(CheckedChangeListener(0, panel))
        binding.logLevelSpinner.onItemSelectedListener = ItemSelectedListener(0, panel)
        // Scrolling up stops following new lines; back at the bottom, following resumes.
        binding.logScroll.setOnScrollChangeListener(ScrollChangeListener(panel))
        panel.startTime = System.currentTimeMillis()
        panel.messages = panel.collectSystemInfo()
        panel.applyExpandedState()

        val owner = viewLifecycleOwner
        val startup = HomeStartupTask(this)
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { AppServices.configRepository.liveConfigs.collect(HomeStateCollector(this@HomeFragment, 0)) }
                launch { AppServices.loadBalanceGroupRepository.groups.collect(HomeStateCollector(this@HomeFragment, 1)) }
                launch { AppServices.getTunnelManager().state.collect(HomeStateCollector(this@HomeFragment, 2)) }
                launch { AppServices.logManager.entries.collect(SettingsCollector(panel, 0)) }
                launch { AppServices.getSettingsRepository().settingsFlow.collect(SettingsCollector(panel, 1)) }
                launch { startup.observeConfig() }
                launch { startup.observeLoadBalance() }
            }
        }
        owner.lifecycleScope.launch { startup.runOnResume() }
        networkCallback = NetworkCallbackAdapter(1, this).also {
            requireContext().getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(it)
        }
        scheduleRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        networkCallback?.let { requireContext().getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        networkCallback = null
        noteWebView?.destroy()
        noteWebView = null
        logsController = null
        binding = null
    }

    fun getItems(): ArrayList<ConfigEntry> {
        val items = ArrayList<ConfigEntry>()
        configs.mapTo(items) { SingleConfigEntry(it) }
        loadBalanceGroups.mapTo(items) { LoadBalanceEntry(it) }
        return items
    }

    fun findSelectedItem(): ConfigEntry? = getItems().firstOrNull { it.id == selectedId }

    fun selectEntry(entry: ConfigEntry) {
        selectedId = entry.id
        // The pick is remembered for the next time Home opens, as the Config tab's is.
        val store = AppServices.getUiStateStore()
        if (entry is LoadBalanceEntry) store.selectGroup(entry.id) else store.selectConfig(entry.id)
        updateNote()
    }

    /** Shows the picked config's note in the WebView, or hides the section when there is none. */
    fun updateNote() {
        val binding = binding ?: return
        val config = (findSelectedItem() as? SingleConfigEntry)?.config
        selectedConfigId = config?.id
        val note = config?.message?.takeIf { it.isNotBlank() }
        binding.noteSection.visibility = if (note == null) View.GONE else View.VISIBLE
        noteVisible = config != null && config.id !in hiddenConfigIds
        binding.noteToggleButton.text = getString(if (noteVisible) R.string.action_hide else R.string.action_show)
        if (note == null || !noteVisible) {
            noteWebView?.visibility = View.GONE
            return
        }
        val webView = noteWebView ?: WebView(requireContext()).also {
            it.webViewClient = HomeWebViewClient(this)
            binding.noteContainer.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            noteWebView = it
        }
        webView.visibility = View.VISIBLE
        noteVersion++
        val html = if (HTML_TAG_REGEX.containsMatchIn(note)) note else TextUtils.htmlEncode(note).replace("\n", "<br>")
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        webView.post(WebViewRunnable(this, webView, 0))
    }

    /** Fits the note's height to its content, unless a newer note has been loaded since. */
    fun scheduleHeightUpdate(webView: WebView, version: Int) {
        if (webView !== noteWebView || version != noteVersion) return
        webView.layoutParams = webView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        webView.requestLayout()
        webView.post(WebViewRunnable(this, webView, 1))
    }

    /** Turns the log panel back to following new lines and brings it into view. */
    fun resumeLogs() {
        val panel = logsController ?: return
        panel.followTail = true
        panel.refreshLogs(true)
        binding?.contentGroup?.post(HomeScrollRunnable(this, 1))
    }

    fun openLink(url: String?) {
        if (url == null) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: Exception) {
            val host = activity as? ActivityContext ?: return
            Toast.makeText(host as MainActivity, getString(R.string.about_no_telegram_app), Toast.LENGTH_SHORT).show()
        }
    }

    /** Re-checks the private-DNS warning after delayMs (network changes, list changes). */
    @JvmOverloads
    fun scheduleRefresh(delayMs: Long = 0L) {
        if (binding == null) return
        refreshJob?.cancel()
        refreshJob = viewLifecycleOwner.lifecycleScope.launch { PrivateDnsWarningTask(delayMs, this@HomeFragment).run() }
    }

    /** Runs while the view is resumed: keeps the status card current. */
    suspend fun refreshWhileResumed() {
        while (true) {
            refreshStatus(this)
            delay(1000L)
        }
    }

    /** While a tunnel runs, the picker shows the config it runs. */
    fun syncSpinnerSelection() {
        val activeId = status.activeConfigId ?: return
        if (!status.isActive() || activeId == selectedId) return
        val entry = getItems().firstOrNull { it.id == activeId } ?: return
        selectEntry(entry)
        binding?.startButton?.text = entry.label
    }

    fun renderStatus(state: TunnelState) {
        val binding = binding ?: return
        val phase = state.status
        val name = state.activeConfigName ?: findSelectedItem()?.label
        val label = app.actions.StatusUpdater.statusLabel(requireContext(), phase)
        binding.statusText.text = if (name != null) getString(R.string.home_status_format, label, name) else label
        binding.connectButton.text = getString(if (state.isActive()) R.string.home_disconnect else R.string.home_connect)
        binding.connectButton.isEnabled = phase != ConnectionState.DISCONNECTING
        binding.reconnectButton.visibility = if (phase == ConnectionState.CONNECTED) View.VISIBLE else View.GONE
    }

    /** Back on Home from another screen: the tunnel card is shown from the top. */
    fun scrollToTunnelCardTip() {
        binding?.contentGroup?.post(HomeScrollRunnable(this, 0))
    }

    fun scrollToTop() {
        (binding?.contentGroup as? NestedScrollView)?.scrollTo(0, 0)
    }
}
