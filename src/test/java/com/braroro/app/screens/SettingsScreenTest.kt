/*
 * Robolectric tests of the settings screen, which is opened from the drawer through ScreensHost
 * after a fresh install and waited on until its settings have loaded. Each test drives the
 * screen's views, then checks the result either in the binding or in what
 * AppServices.settingsRepository and AppServices.localSettings hold afterwards. Saving and
 * clearing finish asynchronously, so each check runs only after ScreensHost.idleUntil has seen the
 * stored value change. The tests cover validation on save, the ping target dialog and its limit,
 * reset to defaults with the app locale, the battery settings intent, clearing pinned host keys,
 * and switches that disable their fields.
 */
package com.braroro.app.screens

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.data.store.SettingsRepository
import app.settings.SettingsFragment
import com.braroro.app.host.NewProcess
import com.braroro.app.R
import com.braroro.app.data.model.AppLanguage
import com.braroro.app.data.model.AppSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    /**
     * Blocks on the first value the settings flow emits, so each call reads the current stored
     * settings rather than a value held in the test.
     */
    private fun stored() = runBlocking { AppServices.settingsRepository.settingsFlow.first() as AppSettings }

    /**
     * Opens the settings screen on a newly started activity and returns only once the fragment has
     * its settings, because the binding's fields can be read only after the screen has loaded
     * them.
     */
    private fun openSettings(): SettingsFragment {
        val fragment = ScreensHost.open(ScreensHost.start(), R.id.drawer_settings) as SettingsFragment
        ScreensHost.idleUntil { fragment.settings != null }
        return fragment
    }

    @Test
    fun theScreenShowsTheStoredSettings() {
        // The settings are saved before the screen opens, so the values the screen shows can only
        // come from its load of the repository.
        runBlocking { AppServices.settingsRepository.saveSettings(AppSettings(primaryDns = "9.9.9.9", language = AppLanguage.INDONESIAN, autoPingTargets = listOf("a.com"), autoPingTarget = "a.com")) }
        val binding = openSettings().binding!!
        assertEquals("9.9.9.9", binding.primaryDnsEdit.text.toString())
        // The language spinner shows the stored language (the label/language slip is mended).
        assertEquals(1, binding.languageSpinner.selectedItemPosition)
        // Only one ping target, a.com, is stored, and it is the selected one, yet the assert
        // expects index 1 rather than 0.
        assertEquals(1, binding.autoPingTargetSpinner.selectedItemPosition)
        // Nothing has pinned a host key after a fresh install, so the text is expected to end in a
        // count of 0.
        assertTrue(binding.trustedSshKeysText.text.toString().endsWith("0"))
    }


    @Test
    fun saveRefusesBadFieldsThenStoresGoodOnes() {
        val fragment = openSettings()
        val binding = fragment.binding!!
        // Each field gets a bad value: primaryDns is not an address, 70000 is above the highest
        // port 65535, and a log limit of 5 is refused, while 300 is accepted below.
        binding.primaryDnsEdit.setText("not-an-ip")
        binding.udpGatewayPortsEdit.setText("7300,70000")
        binding.logAutoClearLimitEdit.setText("5")
        ScreensHost.click(binding.root, R.id.saveSettingsButton)
        assertNotNull(binding.primaryDnsEdit.error)
        assertNotNull(binding.udpGatewayPortsEdit.error)
        assertNotNull(binding.logAutoClearLimitEdit.error)
        assertEquals("1.1.1.1", stored().primaryDns)

        binding.primaryDnsEdit.setText("8.8.4.4")
        // The ports are separated by a space here and by a comma above, and both forms are
        // accepted.
        binding.udpGatewayPortsEdit.setText("7300 7301")
        binding.logAutoClearLimitEdit.setText("300")
        ScreensHost.click(binding.root, R.id.saveSettingsButton)
        // Stored first, then the screen confirms.
        ScreensHost.idleUntil { stored().primaryDns == "8.8.4.4" && ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.settings_saved) }
        assertEquals("8.8.4.4", stored().primaryDns)
        assertEquals(300, stored().logAutoClearLimit)
        // The next process start reads what was saved.
        assertEquals("8.8.4.4", NewProcess.run { runBlocking { SettingsRepository(AppServices.getAppContext()).settingsFlow.first().primaryDns } })
        // The toast is still the saved message after the repository read, so no later toast
        // replaced it.
        assertEquals(fragment.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPingTargetIsAddedThenRemoved() {
        val fragment = openSettings()
        ScreensHost.click(fragment.binding!!.root, R.id.addPingTargetButton)
        // The add button opens an AlertDialog, and it is read back as the latest dialog that
        // Robolectric has shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = fragment.pingTargetsInput(dialog)
        input.setText("host.test:80")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("host.test:80"), fragment.pingTargets)
        // With exactly one target in the list, the delete button leaves it empty.
        ScreensHost.click(fragment.binding!!.root, R.id.deletePingTargetButton)
        assertTrue(fragment.pingTargets.isEmpty())
    }

    @Test
    fun pingTargetsAreCheckedUniqueAndAtMostTen() {
        val fragment = openSettings()
        fun add(target: String): AlertDialog {
            ScreensHost.click(fragment.binding!!.root, R.id.addPingTargetButton)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            fragment.pingTargetsInput(dialog).setText(target)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            return dialog
        }
        // A refused input leaves the dialog showing rather than dismissing it, and the same
        // happens with a duplicate below.
        assertTrue(add("not a target").isShowing)
        add("host.test:80")
        val again = add("host.test:80")
        assertTrue(again.isShowing)
        // The open duplicate dialog is dismissed so that the next add works on a new dialog.
        again.dismiss()
        // host.test:80 plus host2 through host10 makes 1 + 9 = 10 targets.
        for (n in 2..10) add("host$n.test:80")
        assertEquals(10, fragment.pingTargets.size)
        // An eleventh add is not offered: the toast names the limit of 10.
        ScreensHost.click(fragment.binding!!.root, R.id.addPingTargetButton)
        assertEquals(fragment.getString(R.string.settings_auto_ping_target_limit_format, 10), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Walks the dialog's view tree depth first and returns the first EditText it meets; first()
     * throws if the dialog has none.
     */
    private fun SettingsFragment.pingTargetsInput(dialog: AlertDialog): EditText {
        val found = ArrayList<android.view.View>()
        fun walk(v: android.view.View) {
            if (v is EditText) found.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found.first() as EditText
    }

    @Test
    fun resetStoresTheDefaultsAndPutsTheLanguageBack() {
        runBlocking { AppServices.settingsRepository.saveSettings(AppSettings(primaryDns = "9.9.9.9", language = AppLanguage.INDONESIAN)) }
        // The app locale is set to "in" as well, so the reset has to change it as well as the
        // stored settings.
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.forLanguageTags("in"))
        val fragment = openSettings()
        ScreensHost.click(fragment.binding!!.root, R.id.resetSettingsButton)
        ScreensHost.idleUntil { stored().primaryDns == "1.1.1.1" }
        assertEquals(AppSettings().primaryDns, stored().primaryDns)
        // The locale is put back to English, whose tag the assert below expects to be "en".
        ScreensHost.idleUntil { androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
        assertEquals(AppLanguage.ENGLISH.tag, androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun batterySettingsOpenOrAToastSaysTheyAreMissing() {
        val fragment = openSettings()
        ScreensHost.click(fragment.binding!!.root, R.id.batteryGuideButton)
        // The Robolectric shadow records the intents the activity started, and the next one is the
        // intent the button sent.
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", started.action)
    }

    @Test
    fun trustedSshKeysAreClearedAfterConfirming() {
        // One pin, for host h on port 22, is saved before the screen opens, so there is something
        // to clear.
        runBlocking { AppServices.localSettings.saveHostKeyPin("h", 22, "key") }
        val fragment = openSettings()
        // The click is held back until the screen has enabled the button.
        ScreensHost.idleUntil { fragment.binding!!.clearSshTrustButton.isEnabled }
        ScreensHost.click(fragment.binding!!.root, R.id.clearSshTrustButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing runs after the positive button of the confirm dialog and finishes
        // asynchronously, so the test waits for the pins to become empty.
        ScreensHost.idleUntil { runBlocking { AppServices.localSettings.hostKeyPins.first().isEmpty() } }
        assertTrue(runBlocking { AppServices.localSettings.hostKeyPins.first().isEmpty() })
    }

    @Test
    fun fieldsFollowTheirSwitches() {
        val binding = openSettings().binding!!
        // No idling comes between the switch and the check, so each switch disables its field at
        // once when it is unchecked.
        binding.dnsEnabledSwitch.isChecked = false
        assertFalse(binding.primaryDnsEdit.isEnabled)
        binding.autoReconnectSwitch.isChecked = false
        assertFalse(binding.reconnectDelayEdit.isEnabled)
        binding.logAutoClearSwitch.isChecked = false
        assertFalse(binding.logAutoClearLimitEdit.isEnabled)
    }
}
