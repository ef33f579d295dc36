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

    @Test
    fun anUnvalidatedNetworkWithPrivateDnsShowsTheWarningCard() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        shadowOf(manager).clearAllNetworks()
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { privateDnsServerName = "dns.example" })
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        ScreensHost.idleUntil { home.getBinding().warningCard.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.home_private_dns_warning, "dns.example"), home.getBinding().warningText.text.toString())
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
