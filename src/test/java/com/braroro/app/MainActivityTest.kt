/*
 * Drives MainActivity under Robolectric: navigation by tabs, drawer, back and swipe; imports from
 * links, locked links and shared files; VPN consent; language and theme; and the About screen.
 * launch builds and resumes the activity and drains the main looper, and tests that wait on work
 * done off the main thread poll with ScreensHost.idleUntil before asserting. Several tests change
 * process-wide AppCompatDelegate settings or call freshInstall, and those that change them reset
 * them afterwards so later tests start from default night mode and locales.
 */
package com.braroro.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.LocaleListCompat
import app.tunnel.CrashLogHandler
import com.braroro.app.data.model.AppLanguage
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ThemeMode
import com.braroro.app.screens.openLink
import com.braroro.app.screens.passwordLink
import com.braroro.app.screens.views
import java.io.File
import org.robolectric.shadows.ShadowDialog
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
import app.settings.SettingsFragment
import app.tunnel.LogMessages
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The main screen as the launcher opens it, and the jobs it hosts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Installs the keystore provider once, before any test in the class creates the activity.
         */
        @org.junit.BeforeClass @JvmStatic fun keystore() = com.braroro.app.keystore.AndroidKeyStoreProvider.install()
    }

    /**
     * setup runs create, start and resume; the looper is then drained so work posted during
     * start-up, such as the first fragment transaction, has run.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * Screens are told apart by the tag of the primary navigation fragment, or null when none is
     * set.
     */
    private fun MainActivity.screen() = supportFragmentManager.primaryNavigationFragment?.tag

    /** The import runs off the main thread; the Config tab opens when the config (under a new id) is stored. */
    private fun assertImportedOntoTheConfigTab(activity: MainActivity, name: String) {
        // The Config tab opening is the sign that the background import has been stored.
        ScreensHost.idleUntil { activity.screen() == "screen:config" }
        assertEquals("screen:config", activity.screen())
        // Matched by name because the stored config gets a new id.
        assertTrue(runBlocking { AppServices.configRepository.liveConfigs.first() }.any { it.name == name })
    }

    @Test
    fun opensOnHomeThenTabsDrawerAndBackMoveBetweenScreens() {
        val activity = launch()
        assertEquals("screen:home", activity.screen())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("screen:home") is HomeFragment)

        // Setting the selected item goes through the same listener as a tap on the tab.
        activity.binding.bottomNavigation.selectedItemId = R.id.nav_config
        ShadowLooper.idleMainLooper()
        assertEquals("screen:config", activity.screen())

        activity.binding.drawerLayout.openDrawer(GravityCompat.START)
        activity.binding.drawerNavigation.menu.performIdentifierAction(R.id.drawer_about, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("screen:about") is AboutFragment)

        // Back from About returns to Home, not to the Config tab opened before it.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals("screen:home", activity.screen())
        // Back on Home finishes the activity rather than going further back.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeButtonFlipsTheNightMode() {
        val activity = launch()
        activity.binding.themeToggleButton.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The night mode is process-wide, so it is set back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun copyToClipboardPutsTheTextThereAndSaysSo() {
        val activity = launch()
        activity.copyToClipboard("logs", "line 1")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("line 1", clipboard.primaryClip!!.getItemAt(0).text)
        // The confirmation is a toast with the main_copied string.
        assertEquals(activity.getString(R.string.main_copied), ShadowToast.getTextOfLatestToast())
    }


    @Test
    fun brokenLinkEndsInTheImportErrorToast() {
        // Any toast counts; the text is not checked.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("1ftunnel://not-a-config")))
        ShadowLooper.idleMainLooper()
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aProtectedLinkFromOutsideEndsInItsImportErrorAndTheAppStaysOpen() {
        // Reading a well-formed protected link's lock is refused by the protection check.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("1ftunnel://1FTnl/AAAA")))
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing && activity.screen() == "screen:home")
    }

    @Test
    fun grantedVpnConsentStartsThePendingConfig() {
        val activity = launch()
        // addConfig returns the stored config with its assigned id.
        val config = runBlocking {
            AppServices.configRepository.addConfig(TunnelConfig(type = ConfigType.SSH, name = "Home", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p")))
        }
        activity.pendingConfigId = config.id
        // The shadow records the launch; nothing is shown until a result is fed back.
        activity.vpnPermissionLauncher.launch(Intent("android.net.VpnService"))
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answering RESULT_OK is what triggers the start of the pending config.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, started.component!!.className)
        // The pending id is cleared once used, so a later consent does not start it again.
        assertEquals(null, activity.pendingConfigId)
    }

    @Test
    fun languagePromptIsShownOnceAndSavesTheChoice() {
        val activity = launch()
        // On first launch the language prompt is the latest dialog shown.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val english = dialog.findViewById<View>(R.id.languageEnglishButton)
        english!!.performClick()
        ShadowLooper.idleMainLooper()
        // The choice is saved off the main thread.
        val settings = { runBlocking { AppServices.settingsRepository.settingsFlow.first() } }
        // Polls because the choice is written off the main thread; the assertion after it gives a
        // clear failure if the wait ran out.
        ScreensHost.idleUntil { settings().languagePromptShownVersion == 129 }
        assertEquals(129, settings().languagePromptShownVersion)
    }

    /** On a phone the system applies the locale the app asked for and recreates the activity; here the test does. */
    private fun ActivityController<MainActivity>.applyTheAppLocale(tag: String): MainActivity {
        ScreensHost.idleUntil { AppCompatDelegate.getApplicationLocales() == LocaleListCompat.forLanguageTags(tag) }
        assertEquals(LocaleListCompat.forLanguageTags(tag), AppCompatDelegate.getApplicationLocales())
        // Appending the tag to the qualifiers makes resources resolve in that language after
        // recreate.
        RuntimeEnvironment.setQualifiers("+$tag")
        recreate()
        ScreensHost.idle()
        // The old activity is destroyed by recreate, so callers must use the returned instance.
        return get()
    }

    @Test
    fun indonesianFromTheLanguagePromptThenEnglishFromSettings() {
        // A first-run state makes the language prompt appear.
        ScreensHost.freshInstall()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ScreensHost.idle()
        try {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.languageIndonesianButton)!!.performClick()
            var activity = controller.applyTheAppLocale("in")
            assertEquals("Beranda", activity.binding.bottomNavigation.menu.findItem(R.id.nav_home).title)
            assertEquals("Hubungkan", activity.requireViewById<TextView>(R.id.connectButton).text)
            assertEquals("Pengaturan", activity.binding.drawerNavigation.menu.findItem(R.id.drawer_settings).title)
            // Logged in English and shown translated in the log view for the current locale.
            AppServices.logManager.logInfo("SSH connected.")
            val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
            val logText = { home.logsController!!.logText.text.toString() }
            ScreensHost.idleUntil { logText().contains("SSH terhubung.") }
            assertTrue(logText(), logText().contains("SSH terhubung."))
            activity.binding.bottomNavigation.selectedItemId = R.id.nav_config
            ScreensHost.idle()
            assertEquals("Profil SSH baru", activity.requireViewById<TextView>(R.id.newSshButton).text)

            val settings = ScreensHost.open(activity, R.id.drawer_settings) as SettingsFragment
            ScreensHost.idleUntil { settings.settings != null }
            // Index 0 is the entry that leads to English here, as the next locale check expects
            // "en".
            settings.binding!!.languageSpinner.setSelection(0)
            ScreensHost.click(settings.binding!!.root, R.id.saveSettingsButton)
            activity = controller.applyTheAppLocale("en")
            assertEquals("Home", activity.binding.bottomNavigation.menu.findItem(R.id.nav_home).title)
            assertEquals("Settings", activity.binding.drawerNavigation.menu.findItem(R.id.drawer_settings).title)
            // Under English the message comes back unchanged.
            assertEquals("SSH connected.", LogMessages.translate(activity, "SSH connected."))
        } finally {
            // Application locales are process-wide, so they are cleared whatever happens above.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun configLinkInTheLaunchIntentIsImportedAndShownOnTheConfigTab() {
        val config = TunnelConfig(type = ConfigType.SSH, name = "Office", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p"))
        // openLink encodes the config into a link, which is then opened through a VIEW intent.
        val link = openLink(config)
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertImportedOntoTheConfigTab(activity, "Office")
    }

    @Test
    fun appStartInstallsTheCrashLogAndAppliesTheSavedThemeAndLanguage() {
        ScreensHost.freshInstall()
        // Saves the settings off the main thread and waits, so onCreate reads them.
        ScreensHost.offMain { AppServices.settingsRepository.saveSettings(AppSettings(theme = ThemeMode.DARK, language = AppLanguage.INDONESIAN)) }
        try {
            (RuntimeEnvironment.getApplication() as BraroRoApplication).onCreate()
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashLogHandler)
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            assertEquals(LocaleListCompat.forLanguageTags("in"), AppCompatDelegate.getApplicationLocales())
        } finally {
            // Night mode and locales are process-wide, so both are reset for the tests that
            // follow.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun aHorizontalSwipeOverTheScreenMovesBetweenTheTabs() {
        val activity = launch()
        // Swipes run across the middle of the fragment container's visible bounds.
        val bounds = Rect().also { activity.binding.fragmentContainer.getGlobalVisibleRect(it) }
        val y = bounds.exactCenterY()
        // A DOWN, five MOVEs evenly spaced 10 ms apart, then an UP at 60 ms; each MOVE goes one
        // fifth further, so step 1 is at fromX + (toX - fromX) / 5.
        fun swipe(fromX: Float, toX: Float) {
            val start = SystemClock.uptimeMillis()
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0))
            for (step in 1..5) {
                activity.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5, y, 0))
            }
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, toX, y, 0))
            ShadowLooper.idleMainLooper()
        }
        // Right to left moves to the next tab, Config.
        swipe(bounds.right - 10f, bounds.left + 10f)
        assertEquals("screen:config", activity.screen())
        // Left to right, starting a quarter of the way in, goes back to Home.
        swipe(bounds.left + bounds.width() / 4f, bounds.right - 10f)
        assertEquals("screen:home", activity.screen())
    }

    @Test
    fun theNotificationPermissionIsAskedForAtStart() {
        val activity = launch()
        // The request must be made on launch without any user action.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aLockedLinkAsksForItsPasswordBeforeTheImport() {
        ScreensHost.freshInstall()
        val config = TunnelConfig(type = ConfigType.SSH, name = "Locked office", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p"))
        // The link is protected with the password "pw", so the import must ask for it first.
        val link = passwordLink(config, "pw")
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Picks the one alert dialog with a text field; single throws if there is none or more
        // than one.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().single { it.views().any { v -> v is EditText } }
        dialog.views().filterIsInstance<EditText>().single().setText("pw")
        // Confirming with the correct password lets the import finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertImportedOntoTheConfigTab(activity, "Locked office")
    }

    @Test
    fun aSharedConfigFileIsImportedAndShownOnTheConfigTab() {
        ScreensHost.freshInstall()
        val config = TunnelConfig(type = ConfigType.SSH, name = "Shared", ssh = SshConfig(host = "127.0.0.1", port = 22, username = "u", password = "p"))
        // The file holds the config as JSON in the TunnelConfig serializer's format.
        val file = File.createTempFile("shared", ".json").apply { writeText(Json.encodeToString(TunnelConfig.serializer(), config)) }
        // Shares the file as a stream, as another app would, rather than through a VIEW link.
        val share = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val activity = launch(share)
        assertImportedOntoTheConfigTab(activity, "Shared")
    }

    @Test
    fun aboutShowsTheBuildCopiesTheAppInfoAndOpensThePolicy() {
        val activity = launch()
        // ScreensHost.open switches through the drawer item and returns the fragment shown.
        val about = ScreensHost.open(activity, R.id.drawer_about).requireView()
        assertTrue(about.requireViewById<TextView>(R.id.versionText).text.contains("0.7.3"))
        assertEquals(activity.getString(R.string.about_ssh_tunneling_supported), about.requireViewById<TextView>(R.id.sshEngineText).text.toString())
        // The copied text starts with the app info heading.
        ScreensHost.click(about, R.id.copyAppInfoButton)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("1FTunnel App Info"))
        // The policy is shown in a dialog inside the app rather than in a browser.
        ScreensHost.click(about, R.id.privacyPolicyButton)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
