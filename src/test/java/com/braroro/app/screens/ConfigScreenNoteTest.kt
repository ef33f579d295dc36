package com.braroro.app.screens

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.AppServices
import app.ui.config.ConfigFragment
import com.braroro.app.R
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

/** The note of a config in the editors: its sanitized HTML preview in a locked-down WebView and the note dialog. */
@RunWith(RobolectricTestRunner::class)
class ConfigScreenNoteTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private fun saved(): List<TunnelConfig> = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    private fun openConfigTab(): ConfigFragment {
        val activity = ScreensHost.start()
        ScreensHost.click(activity.window.decorView, R.id.nav_config)
        return activity.supportFragmentManager.fragments.last { it.isVisible } as ConfigFragment
    }

    private fun newSshProfile(fragment: ConfigFragment): Pair<AlertDialog, View> {
        ScreensHost.click(fragment.requireView(), R.id.configActionsToggle)
        ScreensHost.click(fragment.requireView(), R.id.newSshButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog to dialog.findViewById<View>(R.id.sshAdvancedScroll)!!
    }

    /** A finger down and up on the preview, as a tap on the phone. */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        ScreensHost.idle()
    }

    /** Taps the preview, types the note into the note dialog and saves it. */
    private fun editNote(preview: WebView, note: String): AlertDialog {
        tap(preview)
        val noteDialog = ShadowDialog.getLatestDialog() as AlertDialog
        noteDialog.requireViewById<EditText>(R.id.noteEditorInput).setText(note)
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
        return noteDialog
    }

    private fun html(preview: WebView): String = shadowOf(preview).lastLoadDataWithBaseURL.data

    @Test
    fun theNoteIsEditedInItsDialogPreviewedSanitizedAndSaved() {
        val fragment = openConfigTab()
        val (dialog, form) = newSshProfile(fragment)
        val preview = form.requireViewById<WebView>(R.id.sshNotePreview)
        // The preview stands in place of the note field.
        assertEquals(View.GONE, form.requireViewById<View>(R.id.sshNoteLayout).visibility)
        assertTrue(preview.isShown)
        // Locked down: no scripts, storage, file or content access, network loads or navigation.
        val settings = preview.settings
        assertFalse(settings.javaScriptEnabled)
        assertFalse(settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess)
        assertFalse(settings.allowContentAccess)
        assertTrue(settings.blockNetworkLoads)
        assertTrue(shadowOf(preview).webViewClient.shouldOverrideUrlLoading(preview, "https://example.com/"))

        val note = "<b onclick=\"steal()\">Hello</b><script>alert(1)</script><a href=\"javascript:run()\">x</a>"
        val noteDialog = editNote(preview, note)
        assertFalse(noteDialog.isShowing)
        assertEquals(note, form.requireViewById<EditText>(R.id.sshNoteInput).text.toString())
        val shown = html(preview)
        assertTrue(shown.contains("<b>Hello</b>"))
        assertFalse(shown.contains("<script") || shown.contains("onclick") || shown.contains("javascript:"))

        form.requireViewById<EditText>(R.id.sshNameInput).setText("Noted")
        form.requireViewById<EditText>(R.id.sshHostInput).setText("ssh.example.com")
        form.requireViewById<EditText>(R.id.sshUserInput).setText("user")
        form.requireViewById<EditText>(R.id.sshPasswordInput).setText("pw")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idleUntil { saved().isNotEmpty() }
        assertEquals(note, saved().single().message)
    }

    @Test
    fun plainTextDocumentsTheCapAndALockedNote() {
        // A config whose note is locked shows the preview, but a tap opens no editor.
        runBlocking {
            AppServices.getConfigRepository().addConfig(
                TunnelConfig(
                    type = ConfigType.SSH,
                    name = "Locked note",
                    message = "<i>kept</i>",
                    ssh = SshConfig("ssh.example.com", 22, "user", "pw"),
                    fieldLocks = ConfigFieldLocks.from(listOf(ConfigLockField.NOTE)),
                ),
            )
        }
        val fragment = openConfigTab()
        val list = fragment.requireView().requireViewById<RecyclerView>(R.id.configList)
        ScreensHost.idleUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); list.childCount == 1 }
        ScreensHost.click(list.getChildAt(0), R.id.configMenuButton)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        ScreensHost.idle()
        val lockedDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val lockedPreview = lockedDialog.findViewById<WebView>(R.id.sshNotePreview)!!
        assertTrue(html(lockedPreview).contains("<i>kept</i>"))
        tap(lockedPreview)
        assertSame(lockedDialog, ShadowDialog.getLatestDialog())
        lockedDialog.dismiss()
        ScreensHost.idle()

        val (_, form) = newSshProfile(fragment)
        val preview = form.requireViewById<WebView>(R.id.sshNotePreview)
        // Plain text is escaped and keeps its line breaks.
        editNote(preview, "a < b & c\nnext")
        assertTrue(html(preview).contains("<body>a &lt; b &amp; c<br>next</body>"))
        // A whole document keeps its own page; the preview's style goes before its </head>.
        editNote(preview, "<!doctype html><html><head><title>t</title></head><body><p>Doc</p></body></html>")
        assertTrue(html(preview).contains("</style></head><body><p>Doc</p>"))
        // The note dialog takes at most 32000 characters.
        tap(preview)
        val noteDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = noteDialog.requireViewById<EditText>(R.id.noteEditorInput)
        input.setText("x".repeat(40_000))
        assertEquals(32_000, input.text.length)
        // While its dialog shows, a second tap opens no second one.
        tap(preview)
        assertSame(noteDialog, ShadowDialog.getLatestDialog())
    }
}
