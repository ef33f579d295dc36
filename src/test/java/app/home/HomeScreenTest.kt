package app.home

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import app.AppServices
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.keystore.AndroidKeyStoreProvider
import com.braroro.app.screens.ScreensHost
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.braroro.app.data.model.LoadBalanceGroup
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Home as the launcher opens it: pick a config, connect, network settings. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Before
    fun freshInstall() {
        AndroidKeyStoreProvider.install()
        ScreensHost.freshInstall()
    }

    private fun MainActivity.click(id: Int) {
        requireViewById<View>(id).performClick()
        ScreensHost.idle()
    }

    @Test
    fun connectWithoutAConfigAsksForOneFirst() {
        val activity = ScreensHost.start()
        activity.click(R.id.connectButton)
        assertEquals(activity.getString(R.string.home_need_config_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedConfigConnectsThroughTheTunnelService() {
        val saved = runBlocking {
            AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig("127.0.0.1", 22, "u", "p")))
        }
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        ScreensHost.idleUntil { home.getItems().isNotEmpty() }
        activity.click(R.id.startButton)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        ScreensHost.idle()
        activity.click(R.id.connectButton)
        // With the VPN consent given the service starts for the picked config; without it the
        // activity asks for consent and keeps the config until it is given.
        val started = shadowOf(activity.application).nextStartedService
        if (started != null) {
            assertEquals(TunnelForegroundService::class.java.name, started.component!!.className)
            assertEquals(saved.id, started.getStringExtra(util.ServiceIntents.EXTRA_CONFIG_ID))
        } else {
            assertEquals(saved.id, activity.pendingConfigId)
        }
    }

    @Test
    fun networkSettingsOpenTheSystemScreen() {
        val activity = ScreensHost.start()
        activity.click(R.id.networkSettingsButton)
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun thePickedConfigsNoteShowsInAWebViewAndHides() {
        runBlocking {
            AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig("127.0.0.1", 22, "u", "p"), message = "Pay by <b>Friday</b>"))
        }
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        ScreensHost.idleUntil { home.noteWebView != null }
        assertEquals(View.VISIBLE, home.getBinding().noteSection.visibility)
        assertEquals(View.VISIBLE, home.noteWebView!!.visibility)
        activity.click(R.id.noteToggleButton)
        assertEquals(View.GONE, home.noteWebView!!.visibility)
        assertEquals(activity.getString(R.string.action_show), home.getBinding().noteToggleButton.text.toString())
        activity.click(R.id.noteToggleButton)
        assertEquals(View.VISIBLE, home.noteWebView!!.visibility)
    }

    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    /** One Wi-Fi network, validated or not, naming a private DNS server. */
    private fun privateDnsNetwork(validated: Boolean): android.net.Network {
        val network = ShadowNetwork.newInstance(7)
        shadowOf(manager).clearAllNetworks()
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { privateDnsServerName = "dns.example" })
        return network
    }

    @Test
    fun anUnvalidatedNetworkWithPrivateDnsShowsTheWarningCard() {
        privateDnsNetwork(validated = false)
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        ScreensHost.idleUntil { home.getBinding().warningCard.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.home_private_dns_warning, "dns.example"), home.getBinding().warningText.text.toString())
    }

    @Test
    fun theWarningIsRecheckedOnANetworkChangeAndAConfigListChangeWhileHomeIsOpen() {
        privateDnsNetwork(validated = true)
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        val card = home.getBinding().warningCard
        ScreensHost.idle()
        assertEquals(View.GONE, card.visibility)
        // The network loses its validation: Home's default-network callback rechecks 3 s later.
        val network = privateDnsNetwork(validated = false)
        val callback = shadowOf(manager).networkCallbacks.single { it is app.diagnostics.NetworkCallbackAdapter }
        callback.onCapabilitiesChanged(network, manager.getNetworkCapabilities(network)!!)
        ScreensHost.idle()
        assertEquals(View.GONE, card.visibility)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        ScreensHost.idleUntil { card.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, card.visibility)
        // Validated again, told by no callback: a new config in the list rechecks it, and the picker shows the config.
        privateDnsNetwork(validated = true)
        runBlocking { AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig("127.0.0.1", 22, "u", "p"))) }
        ScreensHost.idleUntil { card.visibility == View.GONE && home.getBinding().startButton.text == "Office (SSH)" }
        assertEquals(View.GONE, card.visibility)
        assertEquals("Office (SSH)", home.getBinding().startButton.text.toString())
        // Home's view going away gives its callback back: after a recreate only the new view's is registered.
        activity.recreate()
        ScreensHost.idle()
        assertEquals(1, shadowOf(manager).networkCallbacks.count { it is app.diagnostics.NetworkCallbackAdapter })
        assertTrue(callback !in shadowOf(manager).networkCallbacks)
    }

    @Test
    fun homeStartsOnTheLastPickedConfigOrGroup() {
        val (office, edge) = runBlocking {
            listOf("Office", "Edge").map { AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = it, ssh = SshConfig("127.0.0.1", 22, "u", "p"))) }
        }
        runBlocking { AppServices.getLoadBalanceGroupRepository().saveGroup(LoadBalanceGroup(name = "Pair", primaryConfigId = office.id, secondaryConfigId = edge.id)) }
        fun pickAndReopen(index: Int): String {
            val activity = ScreensHost.start()
            val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
            ScreensHost.idleUntil { home.getItems().size == 3 }
            activity.click(R.id.startButton)
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
            val again = ScreensHost.start()
            val next = again.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
            ScreensHost.idleUntil { next.getItems().size == 3 }
            return next.getBinding().startButton.text.toString()
        }
        assertEquals("Edge (SSH)", pickAndReopen(1))
        assertEquals("Pair (Load Balance)", pickAndReopen(2))
    }

    @Test
    fun theStatusLineAndTheLogControlsSayWhatTheyShowAndDo() {
        val activity = ScreensHost.start()
        val binding = (activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment).getBinding()
        assertEquals(activity.getString(R.string.status_idle), binding.statusText.text.toString())
        assertEquals("Auto ping", binding.logAutoScrollSwitch.text.toString())
        assertEquals("Menu", binding.logActionButton.text.toString())
    }

    @Test
    fun thePickerIsRefusedWhileATunnelRuns() {
        ScreensHost.whileATunnelConnects({ port ->
            runBlocking { AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig("127.0.0.1", port, "u", "p"))) }
        }) {
            val activity = ScreensHost.start()
            val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
            ScreensHost.idleUntil { home.status.isActive() && home.getItems().isNotEmpty() }
            activity.click(R.id.startButton)
            assertEquals(activity.getString(R.string.home_disconnect_before_switch), ShadowToast.getTextOfLatestToast())
        }
    }
}
