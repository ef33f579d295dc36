package app.home

import android.view.View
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
}
