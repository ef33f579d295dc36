package com.braroro.app.screens

import android.content.Intent
import android.view.View
import app.AppServices
import app.share.ShareTunnelFragment
import com.braroro.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The share screen (issue 13): guide, hotspot settings, LAN client save/forget/load. */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private fun openShare(): ShareTunnelFragment {
        val activity = ScreensHost.start()
        val fragment = ShareTunnelFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ScreensHost.idle()
        return fragment
    }

    @Test
    fun guideKeepsDontShowAgain() {
        val fragment = openShare()
        ScreensHost.click(fragment.binding.rootScroll, R.id.openShareGuideButton)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<View>(R.id.guideDontShowRow).performClick()
        dialog.requireViewById<View>(R.id.guideCancelButton).performClick()
        ScreensHost.idle()
        assertTrue(AppServices.getUiStateStore().prefs.getBoolean("share_guide_dismissed", false))
    }

    @Test
    fun hotspotSettingsOpen() {
        val fragment = openShare()
        ScreensHost.click(fragment.binding.rootScroll, R.id.openHotspotSettingsButton)
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals("android.settings.TETHER_SETTINGS", started.action)
    }

    @Test
    fun clientSettingsAreSavedLoadedAndForgotten() {
        val fragment = openShare()
        fragment.binding.messageText.setText("192.168.43.1")
        fragment.binding.detailText.setText("8788")
        ScreensHost.click(fragment.binding.rootScroll, R.id.saveLanClientButton)
        ScreensHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val saved = runBlocking { AppServices.lanClientSettings.loadDraft() }
        assertEquals("192.168.43.1", saved?.host)
        assertEquals("8788", saved?.port)

        ScreensHost.click(fragment.binding.rootScroll, R.id.forgetLanClientButton)
        ScreensHost.idleUntil { fragment.binding.messageText.text.isNullOrEmpty() }
        assertNull(runBlocking { AppServices.lanClientSettings.loadDraft() })
        assertEquals("8788", fragment.binding.detailText.text.toString())
    }

    @Test
    fun aBadGatewayPortIsRefused() {
        val fragment = openShare()
        fragment.binding.messageText.setText("192.168.43.1")
        fragment.binding.detailText.setText("70000")
        assertNull(fragment.readGatewayTarget())
        assertEquals("Enter a valid SOCKS5 port.", ShadowToast.getTextOfLatestToast())
        assertFalse(fragment.binding.messageText.text.isNullOrEmpty())
    }
}
