package com.braroro.app.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.AppServices
import app.tunnel.ConfigUtils
import app.ui.config.ConfigFragment
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Rules of the Config tab's list beside ConfigListScreenTest: search by server, edit while a tunnel runs, what a picked file holds. */
@RunWith(RobolectricTestRunner::class)
class ConfigListRulesTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private fun ssh(name: String, host: String = "127.0.0.1", port: Int = 22) =
        TunnelConfig(type = ConfigType.SSH, name = name, ssh = SshConfig(host, port, "user", "secret"))

    private fun add(vararg configs: TunnelConfig): List<TunnelConfig> =
        runBlocking { configs.map { AppServices.getConfigRepository().addConfig(it) } }

    private fun stored(): List<TunnelConfig> = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    private fun openConfigTab(): Pair<MainActivity, ConfigFragment> {
        val activity = ScreensHost.start()
        activity.requireViewById<View>(R.id.nav_config).performClick()
        ScreensHost.idle()
        val screen = activity.supportFragmentManager.findFragmentByTag("screen:config") as ConfigFragment
        ScreensHost.idleUntil { screen.configsLoaded }
        return activity to screen
    }

    /** Runs the main looper for a frame of its clock, so the list lays out its new rows. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun ConfigFragment.names(): List<String> {
        frame()
        val list = getBinding().configList
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.configNameText).text.toString() }
    }

    private fun View.tap() {
        performClick()
        frame()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun openLink(config: TunnelConfig) =
        "1ftunnel://" + Base64.getUrlEncoder().encodeToString(ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), config).toByteArray())

    /** Answers the document picker the last button opened with a file holding [text]; gives the picker's intent. */
    private fun pickDocument(activity: MainActivity, text: String): Intent {
        val file = File.createTempFile("picked", ".txt").apply { deleteOnExit(); writeText(text) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        frame()
        return picker.intent
    }

    @Test
    fun searchMatchesTheServerAsWellAsTheName() {
        add(ssh("Office", host = "office.example.com"), ssh("Home"))
        val (_, screen) = openConfigTab()
        ScreensHost.idleUntil { screen.names().size == 2 }
        val binding = screen.getBinding()
        binding.searchInput.setText("EXAMPLE.COM")
        assertEquals(listOf("Office"), screen.names())
        assertEquals(View.GONE, binding.emptyText.visibility)
        binding.searchInput.setText("nowhere")
        assertEquals(emptyList<String>(), screen.names())
        assertEquals(View.VISIBLE, binding.emptyText.visibility)
    }

    @Test
    fun editingIsRefusedWhileATunnelRuns() {
        // A loopback server that takes the SSH connection and never answers keeps the tunnel connecting.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val accepted = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) { runCatching { while (true) accepted += server.accept() } }
        val (office, _) = add(ssh("Office", port = server.localPort), ssh("Home"))
        val manager = AppServices.getTunnelManager()
        thread(isDaemon = true) { runBlocking { manager.connectWithConfig(office, false) } }
        try {
            ScreensHost.idleUntil { manager.state.value.isActive() }
            val (activity, screen) = openConfigTab()
            ScreensHost.idleUntil { screen.names().size == 2 }
            val row = screen.getBinding().configList.getChildAt(1)
            val dialogs = ShadowDialog.getShownDialogs().size
            row.requireViewById<View>(R.id.configMenuButton).tap()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
            frame()
            assertEquals(activity.getString(R.string.config_toast_disconnect_before_edit), toast())
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        } finally {
            ScreensHost.offMain { manager.disconnect() }
            server.close()
            accepted.forEach { it.close() }
        }
    }

    @Test
    fun whatAPickedFileHoldsDecidesBetweenImportAndRestore() {
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        binding.actionsToggle.tap()

        // Import file: a backup picked there is restored link by link.
        binding.importFileButton.tap()
        val importPicker = pickDocument(activity, """{"entries":["${openLink(ssh("A"))}","${openLink(ssh("B"))}"]}""")
        assertEquals(listOf("application/json", "text/*", "*/*"), importPicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        ScreensHost.idleUntil { screen.names() == listOf("A", "B") }
        assertEquals(activity.getString(R.string.config_toast_restored_format, 2), toast())

        // Restore backup: a config's JSON is no backup, and nothing is stored.
        ShadowToast.reset()
        binding.restoreBackupButton.tap()
        val restorePicker = pickDocument(activity, ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), ssh("C")))
        assertEquals("application/x-1ftunnel-backup", restorePicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.first())
        ScreensHost.idleUntil { toast() != null }
        assertEquals("Not a backup file.", toast())
        assertEquals(listOf("A", "B"), stored().map { it.name })
    }
}
