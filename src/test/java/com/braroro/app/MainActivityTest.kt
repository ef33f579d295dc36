package com.braroro.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import org.robolectric.RuntimeEnvironment
import com.braroro.app.screens.ScreensHost
import kotlinx.coroutines.flow.first
import app.AppServices
import app.about.AboutFragment
import app.home.HomeFragment
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The main screen as the launcher opens it, and the jobs it hosts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @org.junit.BeforeClass @JvmStatic fun keystore() = com.braroro.app.keystore.AndroidKeyStoreProvider.install()
    }

    private fun launch(intent: Intent? = null): MainActivity {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun MainActivity.screen() = supportFragmentManager.primaryNavigationFragment?.tag

    @Test
    fun opensOnHomeThenTabsDrawerAndBackMoveBetweenScreens() {
        val activity = launch()
        assertEquals("screen:home", activity.screen())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("screen:home") is HomeFragment)

        activity.binding.bottomNavigation.selectedItemId = R.id.nav_config
        ShadowLooper.idleMainLooper()
        assertEquals("screen:config", activity.screen())

        activity.binding.drawerLayout.openDrawer(GravityCompat.START)
        activity.binding.drawerNavigation.menu.performIdentifierAction(R.id.drawer_about, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("screen:about") is AboutFragment)

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals("screen:home", activity.screen())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeButtonFlipsTheNightMode() {
        val activity = launch()
        activity.binding.themeToggleButton.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun copyToClipboardPutsTheTextThereAndSaysSo() {
        val activity = launch()
        activity.copyToClipboard("logs", "line 1")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("line 1", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.main_copied), ShadowToast.getTextOfLatestToast())
    }


    @Test
    fun brokenLinkEndsInTheImportErrorToast() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("1ftunnel://not-a-config")))
        ShadowLooper.idleMainLooper()
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedVpnConsentStartsThePendingConfig() {
        val activity = launch()
        val config = runBlocking {
            AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Home", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p")))
        }
        activity.pendingConfigId = config.id
        activity.vpnPermissionLauncher.launch(Intent("android.net.VpnService"))
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, started.component!!.className)
        assertEquals(null, activity.pendingConfigId)
    }

    @Test
    fun languagePromptIsShownOnceAndSavesTheChoice() {
        val activity = launch()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val english = dialog.findViewById<View>(R.id.languageEnglishButton)
        english!!.performClick()
        ShadowLooper.idleMainLooper()
        // The choice is saved off the main thread.
        val settings = { runBlocking { AppServices.settingsRepository.settingsFlow.first() } }
        ScreensHost.idleUntil { settings().languagePromptShownVersion == 129 }
        assertEquals(129, settings().languagePromptShownVersion)
    }
    @Test
    fun configLinkInTheLaunchIntentIsImportedAndShownOnTheConfigTab() {
        val config = TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p"))
        val json = Json.encodeToString(TunnelConfig.serializer(), config)
        val link = "1ftunnel://" + Base64.getUrlEncoder().encodeToString(json.toByteArray())
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The import runs off the main thread; the Config tab opens when it is stored.
        ScreensHost.idleUntil { activity.screen() == "screen:config" }
        assertEquals("screen:config", activity.screen())
        // The import gives the config a new id.
        assertTrue(runBlocking { AppServices.configRepository.liveConfigs.first() }.any { it.name == "Office" })
    }

}
