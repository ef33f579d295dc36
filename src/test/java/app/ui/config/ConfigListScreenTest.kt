package app.ui.config

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.tunnel.ConfigUtils
import app.tunnel2.TunnelController
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayProtocol
import com.braroro.app.screens.ScreensHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** The Config tab's list as the bottom navigation opens it: rows, search, selection, row menu, import, backup, groups. */
@RunWith(RobolectricTestRunner::class)
class ConfigListScreenTest {
    @Before fun freshInstall() = ScreensHost.freshInstall()

    @get:Rule val tmp = TemporaryFolder()

    private fun ssh(name: String, host: String = "127.0.0.1", locked: Boolean = false) =
        TunnelConfig(type = ConfigType.SSH, name = name, ssh = SshConfig(host, 22, "user", "secret"), locked = locked)

    private fun store(vararg configs: TunnelConfig) = runBlocking { configs.map { AppServices.getConfigRepository().addConfig(it) } }

    private fun stored() = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    /** An open link (the plain JSON form) as another install shares it. */
    private fun openLink(config: TunnelConfig) =
        "1ftunnel://" + Base64.getUrlEncoder().encodeToString(ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), config).toByteArray())

    private fun openConfigTab(): Pair<MainActivity, ConfigFragment> {
        // An installed app always has a signing certificate; this one is not the maker's.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("30820102"))) }
        val activity = ScreensHost.start()
        activity.binding.bottomNavigation.selectedItemId = R.id.nav_config
        ScreensHost.idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("screen:config") as ConfigFragment
        ScreensHost.idleUntil { fragment.configsLoaded }
        return activity to fragment
    }

    private fun ConfigFragment.rows(): List<View> {
        val list = getBinding().configList
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun ConfigFragment.names() = rows().map { it.requireViewById<TextView>(R.id.configNameText).text.toString() }

    private fun ConfigFragment.row(name: String) = rows().single { it.requireViewById<TextView>(R.id.configNameText).text == name }

    private fun ConfigFragment.click(view: View) {
        assertTrue("the button is on screen", view.isShown)
        view.performClick()
        ScreensHost.idle()
    }

    /** Taps a button of the actions panel, opening the panel with its toggle first as a user does. */
    private fun ConfigFragment.action(button: (ConfigScreenBinding) -> View) {
        val screen = getBinding()
        if (screen.actionsPanel.visibility != View.VISIBLE) click(screen.actionsToggle)
        click(button(screen))
    }

    private fun ConfigFragment.menu(name: String, itemId: Int) {
        click(row(name).requireViewById(R.id.configMenuButton))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        ScreensHost.idle()
    }

    private fun ConfigFragment.menuTitles(name: String): List<String> {
        click(row(name).requireViewById(R.id.configMenuButton))
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.press(button: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(button).performClick()
        ScreensHost.idle()
    }

    private fun View.editText(): EditText =
        this as? EditText ?: (this as android.view.ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).editText() }.getOrNull() } }

    private fun ConfigFragment.pasteLink(text: String) {
        action { it.importLinkButton }
        val dialog = latestDialog()
        dialog.window!!.decorView.editText().setText(text)
        dialog.press()
    }

    /** Answers the document picker the button opened with a file holding [text]. */
    private fun pick(activity: MainActivity, text: String): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        val file = tmp.newFile().apply { writeText(text) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request.intent
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun theConfigTabListsStoredConfigsAndSearchNarrowsThem() {
        store(ssh("Office", host = "office.example.com"), ssh("Home"))
        val (_, fragment) = openConfigTab()
        assertEquals(listOf("Office", "Home"), fragment.names())
        assertEquals("SSH · office.example.com:22", fragment.row("Office").requireViewById<TextView>(R.id.configDetailText).text)
        // A config stored while the screen is open joins the list.
        store(ssh("Spare"))
        ScreensHost.idleUntil { fragment.names().size == 3 }
        assertEquals(listOf("Office", "Home", "Spare"), fragment.names())

        val search = fragment.getBinding().searchInput
        search.setText("EXAMPLE")
        assertEquals(listOf("Office"), fragment.names())
        search.setText("nothing like it")
        assertEquals(emptyList<String>(), fragment.names())
        assertEquals(View.VISIBLE, fragment.getBinding().emptyText.visibility)
    }

    @Test
    fun aLongPressStartsASelectionThatTapsToggleAndBackClears() {
        store(ssh("Office"), ssh("Home"), ssh("Spare"))
        val (activity, fragment) = openConfigTab()
        val screen = fragment.getBinding()
        assertEquals(View.GONE, screen.selectionBar.visibility)
        fragment.row("Office").performLongClick()
        ScreensHost.idle()
        assertEquals(View.VISIBLE, screen.selectionBar.visibility)
        assertEquals(fragment.getString(R.string.config_selected_count_format, 1), screen.selectionCountText.text)
        // While a selection is open a tap toggles a row instead of connecting.
        fragment.click(fragment.row("Home"))
        assertEquals(2, fragment.selectedIds().size)
        fragment.click(fragment.row("Home"))
        assertEquals(setOf(stored()[0].id), fragment.selectedIds())
        assertTrue(fragment.row("Office").requireViewById<android.widget.CheckBox>(R.id.configSelectedCheck).isChecked)

        // Select all takes the visible rows, and a second press drops them.
        screen.searchInput.setText("o")
        fragment.click(screen.selectAllButton)
        assertEquals(setOf("Office", "Home"), stored().filter { it.id in fragment.selectedIds() }.map { it.name }.toSet())
        fragment.click(screen.selectAllButton)
        assertEquals(emptySet<String>(), fragment.selectedIds())

        fragment.row("Home").performLongClick()
        activity.onBackPressedDispatcher.onBackPressed()
        ScreensHost.idle()
        assertEquals(emptySet<String>(), fragment.selectedIds())
        assertEquals(View.GONE, screen.selectionBar.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deleteSelectedRemovesTheSelectedConfigsAfterConfirming() {
        store(ssh("Office"), ssh("Home"), ssh("Spare"))
        val (_, fragment) = openConfigTab()
        fragment.row("Office").performLongClick()
        fragment.click(fragment.row("Spare"))
        fragment.click(fragment.getBinding().deleteSelectedButton)
        val confirm = latestDialog()
        assertEquals(
            fragment.getString(R.string.config_delete_selected_message_format, fragment.getString(R.string.config_item_selected_configs_format, 2)),
            confirm.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        confirm.press()
        ScreensHost.idleUntil { fragment.names() == listOf("Home") }
        assertEquals(listOf("Home"), stored().map { it.name })
        assertEquals(emptySet<String>(), fragment.selectedIds())
        assertEquals(fragment.getString(R.string.config_toast_deleted), toast())
    }

    @Test
    fun theRowMenuDuplicatesAConfigUnderTheNextFreeName() {
        store(ssh("Home"), ssh("home (2)"))
        val (_, fragment) = openConfigTab()
        fragment.menu("Home", 4)
        ScreensHost.idleUntil { fragment.names().size == 3 }
        assertEquals(listOf("Home", "home (2)", "Home (3)"), stored().map { it.name })
        assertEquals(stored()[0].ssh, stored()[2].ssh)
        assertEquals(3, stored().map { it.id }.toSet().size)
        assertEquals(fragment.getString(R.string.config_toast_duplicated_format, "Home (3)"), toast())
    }

    @Test
    fun theRowMenuDeletesAConfigAfterConfirming() {
        store(ssh("Office"), ssh("Home"))
        val (_, fragment) = openConfigTab()
        fragment.menu("Office", 5)
        latestDialog().press()
        ScreensHost.idleUntil { fragment.names() == listOf("Home") }
        assertEquals(listOf("Home"), stored().map { it.name })
    }

    @Test
    fun copyLinkAndExportFileAreRefusedBehindTheProtectionCheck() {
        store(ssh("Office"))
        val (activity, fragment) = openConfigTab()
        for (item in listOf(2, 3)) {
            ShadowToast.reset()
            fragment.menu("Office", item)
            // The lock dialog: field locks, validity and protection, then Continue.
            val locks = latestDialog()
            assertEquals(fragment.getString(if (item == 2) R.string.config_export_link_title else R.string.config_export_file_title),
                locks.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            locks.press()
            ScreensHost.idleUntil { toast() != null }
            assertEquals("Invalid config.", toast())
        }
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)!!
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun protectedConfigsStayOutOfLinkFileAndBackupExport() {
        store(ssh("Office"), ssh("Sealed", locked = true))
        val (_, fragment) = openConfigTab()
        val all = listOf(R.string.action_edit, R.string.action_copy_link, R.string.action_export_file, R.string.action_duplicate, R.string.action_delete)
        assertEquals(all.map { fragment.getString(it) }, fragment.menuTitles("Office"))
        assertEquals(listOf(R.string.action_edit, R.string.action_duplicate, R.string.action_delete).map { fragment.getString(it) }, fragment.menuTitles("Sealed"))

        fragment.action { it.backupButton }
        assertEquals(fragment.getString(R.string.config_excluded_from_backup_format, 1), toast())
        assertEquals(fragment.getString(R.string.config_backup_all_format, 1), latestDialog().listView.adapter.getItem(0).toString())

        runBlocking { AppServices.getConfigRepository().deleteConfigs(listOf(stored()[0].id)) }
        ScreensHost.idleUntil { fragment.names() == listOf("Sealed") }
        val dialogs = ShadowDialog.getShownDialogs().size
        fragment.action { it.backupButton }
        assertEquals(fragment.getString(R.string.config_toast_no_exportable), toast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backupIsRefusedBehindTheProtectionCheck() {
        store(ssh("Office"), ssh("Home"))
        val (_, fragment) = openConfigTab()
        fragment.action { it.backupButton }
        // "Choose configs": Back up stays off until one is ticked.
        latestDialog().listView.performItemClick(null, 1, 1L)
        ScreensHost.idle()
        val chooser = latestDialog()
        val backUp = chooser.getButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(backUp.isEnabled)
        chooser.listView.performItemClick(chooser.listView.getChildAt(1) ?: View(fragment.requireContext()), 1, 1L)
        assertTrue(backUp.isEnabled)
        chooser.press()
        ScreensHost.idleUntil { toast() != null }
        assertFalse(chooser.isShowing)
        assertEquals("Invalid config.", toast())
    }

    @Test
    fun aPastedLinkIsImported() {
        val (_, fragment) = openConfigTab()
        fragment.pasteLink(openLink(ssh("Shared")))
        ScreensHost.idleUntil { fragment.names().isNotEmpty() }
        assertEquals(fragment.getString(R.string.config_toast_imported_format, "Shared"), toast())
        fragment.pasteLink("vless://11111111-2222-3333-4444-555555555555@example.com:443?type=ws&security=none&path=%2Fws#Edge")
        ScreensHost.idleUntil { fragment.names().size == 2 }
        assertEquals(listOf("Shared", "Edge"), stored().map { it.name })
        assertEquals(XrayProtocol.VLESS, stored()[1].xray!!.protocol)
    }

    @Test
    fun aPasswordLockedLinkAsksForItsPasswordAndABadLinkIsReported() {
        val (_, fragment) = openConfigTab()
        fragment.pasteLink("not a link")
        ScreensHost.idleUntil { toast() != null }
        assertTrue(toast().startsWith("Unexpected JSON token"))
        assertEquals(emptyList<TunnelConfig>(), stored())

        // Version 2, salt, nonce, then AES-GCM under a PBKDF2 key of the password.
        val json = ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), ssh("Sealed"))
        val salt = ByteArray(16) { 1 }
        val nonce = ByteArray(12) { 2 }
        val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec("pw".toCharArray(), salt, 150000, 256)).encoded, "AES")
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce)) }.doFinal(json.toByteArray())
        val locked = "1ftunnel://locked-v2/" + Base64.getUrlEncoder().encodeToString(byteArrayOf(2) + salt + nonce + sealed)
        for (password in listOf("wrong", "pw")) {
            ShadowToast.reset()
            fragment.pasteLink(locked)
            val ask = latestDialog()
            assertEquals(fragment.getString(R.string.config_import_password_title), ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            ask.window!!.decorView.editText().setText(password)
            ask.press()
            ScreensHost.idleUntil(10_000) { toast() != null }
        }
        assertEquals(fragment.getString(R.string.config_toast_imported_format, "Sealed"), toast())
        assertEquals(listOf("Sealed"), stored().map { it.name })
    }

    @Test
    fun importFileReadsAPickedConfigFileOrBackup() {
        val (activity, fragment) = openConfigTab()
        fragment.action { it.importFileButton }
        val request = pick(activity, openLink(ssh("From file")) + "\n")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals(listOf("application/json", "text/*", "*/*"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        ScreensHost.idleUntil { fragment.names().isNotEmpty() }
        assertEquals(listOf("From file"), stored().map { it.name })
        // A backup picked here is restored as a backup.
        fragment.action { it.importFileButton }
        pick(activity, """{"entries":["${openLink(ssh("A"))}","${openLink(ssh("B"))}"]}""")
        ScreensHost.idleUntil { fragment.names().size == 3 }
        assertEquals(listOf("From file", "A", "B"), stored().map { it.name })
    }

    @Test
    fun restoreBackupRestoresEveryLinkOfABackupFile() {
        val (activity, fragment) = openConfigTab()
        val backup = """{"format":"1ftunnel-backup","version":1,"createdAt":1,"entries":["${openLink(ssh("A"))}","${openLink(ssh("B"))}"]}"""
        fragment.action { it.restoreBackupButton }
        val request = pick(activity, backup)
        assertEquals("application/x-1ftunnel-backup", request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.first())
        ScreensHost.idleUntil { fragment.names().size == 2 }
        assertEquals(listOf("A", "B"), stored().map { it.name })
        assertEquals(fragment.getString(R.string.config_toast_restored_format, 2), toast())
    }

    @Test
    fun aRestoreOfAnythingButAWholeReadableBackupStoresNothing() {
        val (activity, fragment) = openConfigTab()
        fragment.action { it.restoreBackupButton }
        pick(activity, ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), ssh("A")))
        ScreensHost.idleUntil { toast() != null }
        assertEquals("Not a backup file.", toast())
        // A protected entry is refused by the check, and with it the whole backup.
        ShadowToast.reset()
        fragment.action { it.restoreBackupButton }
        pick(activity, """{"entries":["${openLink(ssh("A"))}","1FTnl.AAAA"]}""")
        ScreensHost.idleUntil { toast() != null }
        assertEquals("Invalid config.", toast())
        assertEquals(emptyList<TunnelConfig>(), stored())
    }

    @Test
    fun twoSelectedConfigsMakeALoadBalanceGroup() {
        val (office, home) = store(ssh("Office"), ssh("Home"), ssh("Spare"))
        val (_, fragment) = openConfigTab()
        val create = fragment.getBinding().createLoadBalanceButton
        fragment.row("Office").performLongClick()
        ScreensHost.idle()
        assertFalse(create.isEnabled)
        fragment.click(fragment.row("Home"))
        assertTrue(create.isEnabled)
        fragment.click(create)
        latestDialog().press() // the guide's Continue
        val name = latestDialog()
        assertEquals("Office + Home", name.window!!.decorView.editText().text.toString())
        name.press()
        ScreensHost.idleUntil { fragment.selectedIds().isEmpty() }
        val group = runBlocking { AppServices.getLoadBalanceGroupRepository().groups.first() }.single()
        assertEquals(listOf("Office + Home", office.id, home.id), listOf(group.name, group.primaryConfigId, group.secondaryConfigId))
        assertEquals(fragment.getString(R.string.config_toast_group_created_format, "Office + Home"), toast())
    }

    @Test
    fun tappingAConfigConnectsIt() {
        val (office) = store(ssh("Office"))
        val (activity, fragment) = openConfigTab()
        fragment.click(fragment.row("Office"))
        assertEquals(R.id.nav_home, activity.binding.bottomNavigation.selectedItemId)
        assertEquals(office.id, AppServices.getUiStateStore().selectedId())
        // With the VPN consent given the service starts for the config; without it the activity
        // asks for consent and keeps the config until it is given.
        val started = shadowOf(activity.application).nextStartedService
        if (started != null) {
            assertEquals(office.id, started.getStringExtra(util.ServiceIntents.EXTRA_CONFIG_ID))
        } else {
            assertEquals(office.id, activity.pendingConfigId)
        }
    }

    @Test
    fun theConfigInUseIsMarkedAndCannotBeDeletedEditedOrSwitchedAway() {
        // An SSH server on this machine that takes the connection and never answers: the tunnel
        // stays connecting with the config for as long as the test needs.
        val silent = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val accepted = CopyOnWriteArrayList<Socket>()
        thread { runCatching { while (true) accepted += silent.accept() } }
        val (office) = store(ssh("Office").copy(ssh = SshConfig("127.0.0.1", silent.localPort, "user", "secret"), inject = InjectConfig(InjectMode.DIRECT)), ssh("Home"))
        val connecting = CoroutineScope(Dispatchers.IO).launch { AppServices.getTunnelManager().connectWithConfig(office, false) }
        try {
            val (_, fragment) = openConfigTab()
            ScreensHost.idleUntil { fragment.row("Office").requireViewById<View>(R.id.configStatusText).visibility == View.VISIBLE }
            assertEquals(fragment.getString(R.string.config_status_connected), fragment.row("Office").requireViewById<TextView>(R.id.configStatusText).text)
            assertEquals(View.GONE, fragment.row("Home").requireViewById<View>(R.id.configStatusText).visibility)

            fragment.menu("Office", 5)
            assertEquals(fragment.getString(R.string.config_toast_disconnect_before_delete), toast())
            fragment.menu("Home", 1)
            assertEquals(fragment.getString(R.string.config_toast_disconnect_before_edit), toast())
            fragment.row("Office").performLongClick()
            fragment.click(fragment.getBinding().deleteSelectedButton)
            assertEquals(fragment.getString(R.string.config_toast_disconnect_before_delete_selected), toast())
            fragment.click(fragment.getBinding().clearSelectionButton)
            fragment.click(fragment.row("Home"))
            assertEquals(fragment.getString(R.string.home_disconnect_before_switch), toast())
            assertEquals(listOf("Office", "Home"), stored().map { it.name })
        } finally {
            runBlocking { AppServices.getTunnelManager().disconnect() }
            silent.close()
            accepted.forEach { it.close() }
            runBlocking { connecting.join() }
            TunnelController.resetState()
        }
    }
}
