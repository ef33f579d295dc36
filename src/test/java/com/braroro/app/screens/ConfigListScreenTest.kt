/*
 * Drives MainActivity's Config tab under Robolectric as a user would. Configs are seeded through
 * the app's config repository; openConfigTab starts the app and waits for the list; the helpers
 * find rows, menus, dialogs and toasts through Robolectric's shadows. Results are read from the
 * screen and from stored(), the repository's current list. Background work is waited out with
 * ScreensHost.idleUntil, each check calling frame() first. Row menu items are picked by id: 1
 * edits, 2 opens the lock-and-export dialog, 3 exports to a file, 4 duplicates and 5 deletes.
 */
package com.braroro.app.screens

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.tunnel.ConfigUtils
import app.tunnel.LegBundle
import app.tunnel.LoadBalanceCodec
import app.tunnel.ui.StoreJob
import app.ui.config.BackupFile
import app.ui.config.ConfigExporter
import app.ui.config.ConfigFragment
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration
import java.util.Calendar

/** The Config tab's list as the bottom bar opens it: selection, connect, row menu, import, backup, export, load balance. */
@RunWith(RobolectricTestRunner::class)
class ConfigListScreenTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    /**
     * The port can be overridden so the tunnel tests can point a config at the port
     * whileATunnelConnects hands over.
     */
    private fun ssh(name: String, host: String = "127.0.0.1", port: Int = 22) =
        TunnelConfig(type = ConfigType.SSH, name = name, ssh = SshConfig(host, port, "user", "secret"))

    /**
     * Stores each config in order and returns what addConfig gave back, so the tests can use the
     * stored ids.
     */
    private fun add(vararg configs: TunnelConfig): List<TunnelConfig> =
        runBlocking { configs.map { AppServices.getConfigRepository().addConfig(it) } }

    /**
     * The first value liveConfigs emits, which is what the repository holds at that moment.
     */
    private fun stored(): List<TunnelConfig> = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    /** Starts the app and taps the Config tab. */
    private fun openConfigTab(): Pair<MainActivity, ConfigFragment> {
        val activity = ScreensHost.start()
        activity.requireViewById<View>(R.id.nav_config).performClick()
        ScreensHost.idle()
        val screen = activity.supportFragmentManager.findFragmentByTag("screen:config") as ConfigFragment
        // Waiting for configsLoaded keeps names() from reading an empty list before the stored
        // configs arrive.
        ScreensHost.idleUntil { screen.configsLoaded }
        return activity to screen
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children. Rows scrolled off screen are
     * missing, which is why row() scrolls first.
     */
    private fun ConfigFragment.names(): List<String> {
        val list = getBinding().configList
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.configNameText).text.toString() }
    }

    private fun ConfigFragment.row(name: String): View {
        val list = getBinding().configList
        // Scrolled to it as a user would: the selection bar leaves the list less room.
        val index = filteredConfigs().indexOfFirst { it.name == name }
        if (index >= 0) list.scrollToPosition(index)
        ScreensHost.idleUntil { frame(); name in names() }
        // first throws if no laid-out row carries the name.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.configNameText).text.toString() == name }
    }


    /**
     * Only for androidx dialogs; the platform date and time pickers are cast where they are used.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun Dialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // The androidx AlertDialog and the platform one, which DatePickerDialog and
        // TimePickerDialog extend, each have their own getButton, hence the two branches.
        val button = when (this) {
            is AlertDialog -> getButton(which)
            else -> (this as android.app.AlertDialog).getButton(which)
        }
        button.performClick()
        frame()
    }

    private fun ConfigFragment.rowMenu(name: String, itemId: Int) {
        row(name).requireViewById<View>(R.id.configMenuButton).tap()
        // The popup itself is not clicked. Its listener is called directly with the item of the
        // given id, the way a tap on that item would reach it.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        ScreensHost.idle()
    }

    /**
     * Null while no toast has been shown since the last ShadowToast.reset. Several tests reset
     * first, so a wait sees only a new toast.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun Dialog.edits(): List<EditText> = views().filterIsInstance<EditText>()

    /**
     * Found by its label from the string resource; first throws if the dialog has no such box.
     */
    private fun Dialog.box(text: Int): CheckBox = views().filterIsInstance<CheckBox>().first { it.text == context.getString(text) }

    private fun Dialog.button(text: Int): View =
        views().filterIsInstance<android.widget.Button>().first { it.text.toString() == context.getString(text) }

    /**
     * Answers the open-document request the screen just started with a temporary file holding the
     * text. It returns the request so callers can check its MIME types.
     */
    private fun pickDocument(activity: MainActivity, text: String): Intent {
        val file = File.createTempFile("picked", ".txt").apply { deleteOnExit(); writeText(text) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Fails here if the tapped button started anything other than the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        frame()
        return picker.intent
    }

    /**
     * A long press starts selection, later taps toggle rows and the bar shows the count. Search
     * limits what select all adds, back clears the selection, and bulk delete asks for
     * confirmation first.
     */
    @Test
    fun theListSelectsByTapAndLongPressAndDeletesTheSelectedAfterConfirming() {
        val (_, _, spare) = add(ssh("Office"), ssh("Home"), ssh("Spare"))
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        ScreensHost.idleUntil { frame(); screen.names() == listOf("Office", "Home", "Spare") }
        assertEquals(listOf("Office", "Home", "Spare"), screen.names())
        assertEquals(View.GONE, binding.selectionBar.visibility)

        screen.row("Home").performLongClick()
        frame()
        screen.row("Spare").tap()
        assertEquals(setOf("Home", "Spare"), screen.allConfigs.filter { it.id in screen.selectedIds() }.map { it.name }.toSet())
        assertEquals(View.VISIBLE, binding.selectionBar.visibility)
        assertEquals(activity.getString(R.string.config_selected_count_format, 2), binding.selectionCountText.text.toString())
        // A second tap on Spare unselects it, so two selected drop to one.
        screen.row("Spare").tap()
        assertEquals(1, screen.selectedIds().size)

        binding.clearSelectionButton.tap()
        assertTrue(screen.selectedIds().isEmpty())

        // Select all takes the rows the search leaves visible; back clears the selection and stays on the tab.
        screen.row("Home").performLongClick()
        frame()
        // "spa" matches "Spare" despite the capital S, so the search ignores case; Office and Home
        // are hidden.
        binding.searchInput.setText("spa")
        frame()
        assertEquals(listOf("Spare"), screen.names())
        // Select all adds the visible rows to the selection already held. Home was selected before
        // the search hid it and stays selected, giving Home and Spare.
        binding.selectAllButton.tap()
        assertEquals(setOf("Home", "Spare"), screen.allConfigs.filter { it.id in screen.selectedIds() }.map { it.name }.toSet())
        binding.searchInput.setText("")
        // With the search cleared all three rows are visible, so select all selects 3.
        binding.selectAllButton.tap()
        assertEquals(3, screen.selectedIds().size)
        // Back is taken by the selection first: it clears the selection instead of leaving the
        // tab.
        activity.onBackPressedDispatcher.onBackPressed()
        frame()
        assertTrue(screen.selectedIds().isEmpty())
        assertEquals(View.GONE, binding.selectionBar.visibility)
        assertTrue(screen.isVisible)

        screen.row("Home").performLongClick()
        frame()
        screen.row("Spare").tap()
        binding.deleteSelectedButton.tap()
        // Nothing is deleted until the confirmation's positive button is pressed.
        latestDialog().press()
        ScreensHost.idleUntil { frame(); screen.names() == listOf("Office") }
        assertEquals(listOf("Office"), stored().map { it.name })
        assertEquals(activity.getString(R.string.config_toast_deleted), toast())
        // Deleted ids do not stay in the selection.
        assertFalse(spare.id in screen.selectedIds())
    }

    /**
     * Tapping a row stores it as selected and switches to Home. The tunnel service starts only
     * after VPN consent is granted, or at once when no consent is needed.
     */
    @Test
    fun tappingAConfigSelectsItReturnsHomeAndStartsTheTunnelServiceAfterTheVpnConsent() {
        val (office, home) = add(ssh("Office"), ssh("Home"))
        val (activity, screen) = openConfigTab()
        val services = shadowOf(activity.application)
        // Without the VPN consent the activity asks for it and starts the tunnel once it is given.
        screen.row("Office").tap()
        assertEquals(office.id, AppServices.getUiStateStore().selectedId())
        assertEquals(R.id.nav_home, activity.binding.bottomNavigation.selectedItemId)
        // The config waits in pendingConfigId while the consent activity is open, and no service
        // has started yet.
        assertEquals(office.id, activity.pendingConfigId)
        assertNull(services.peekNextStartedService())
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Granting consent with RESULT_OK lets the pending start go ahead.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        ScreensHost.idleUntil { frame(); services.peekNextStartedService() != null }
        val started = services.nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, started.component!!.className)
        // The service intent carries the chosen config's id as its extra.
        assertEquals(office.id, started.getStringExtra(util.ServiceIntents.EXTRA_CONFIG_ID))

        // With the consent given already the service starts at once.
        ShadowVpnService.setPrepareResult(null)
        // VpnService.prepare answering null means consent is already held, so no consent screen
        // comes between the tap and the start.
        try {
            activity.requireViewById<View>(R.id.nav_config).tap()
            val again = activity.supportFragmentManager.findFragmentByTag("screen:config") as ConfigFragment
            again.row("Home").tap()
            assertEquals(home.id, AppServices.getUiStateStore().selectedId())
            assertEquals(home.id, services.nextStartedService.getStringExtra(util.ServiceIntents.EXTRA_CONFIG_ID))
        } finally {
            // Reset so the prepare result does not carry into later tests in the same JVM.
            ShadowVpnService.reset()
        }
    }

    /**
     * The connected config shows a connected status. Switching to Home is refused with a toast,
     * and so is deleting Office either alone or through the selection; nothing changes.
     */
    @Test
    fun whileATunnelRunsItsRowSaysSoAndConnectingOrDeletingIsRefused() {
        // The lambda gets the port to use and returns the config to connect: Office, the first one
        // stored.
        ScreensHost.whileATunnelConnects({ port -> add(ssh("Office").copy(ssh = SshConfig("127.0.0.1", port, "user", "secret")), ssh("Home")).first() }) {
            val (activity, screen) = openConfigTab()
            // The status appears only once the running tunnel reaches the screen, hence the wait.
            ScreensHost.idleUntil { frame(); screen.row("Office").requireViewById<View>(R.id.configStatusText).visibility == View.VISIBLE }
            assertEquals(activity.getString(R.string.config_status_connected), screen.row("Office").requireViewById<TextView>(R.id.configStatusText).text.toString())
            assertEquals(View.GONE, screen.row("Home").requireViewById<View>(R.id.configStatusText).visibility)

            val selected = AppServices.getUiStateStore().selectedId()
            screen.row("Home").tap()
            assertEquals(activity.getString(R.string.home_disconnect_before_switch), toast())
            // The selection stays on the running config and the tab does not switch to Home.
            assertEquals(selected, AppServices.getUiStateStore().selectedId())
            assertEquals(R.id.nav_config, activity.binding.bottomNavigation.selectedItemId)

            screen.rowMenu("Office", 5)
            assertEquals(activity.getString(R.string.config_toast_disconnect_before_delete), toast())
            screen.row("Office").performLongClick()
            frame()
            screen.getBinding().deleteSelectedButton.tap()
            assertEquals(activity.getString(R.string.config_toast_disconnect_before_delete_selected), toast())
            // Both refused deletes left the stored list as it was.
            assertEquals(listOf("Office", "Home"), stored().map { it.name })
        }
    }

    /**
     * Row menus differ by lock state. Duplicate picks the next free numbered name, and delete
     * confirms with the config's name.
     */
    @Test
    fun theRowMenuDuplicatesAndDeletesAfterConfirmingAndOffersExportOnlyForEditableConfigs() {
        add(ssh("Office"), ssh("Office (2)"), ssh("Sealed").copy(locked = true))
        val (activity, screen) = openConfigTab()

        screen.row("Sealed").requireViewById<View>(R.id.configMenuButton).tap()
        val locked = ShadowPopupMenu.getLatestPopupMenu().menu
        // A locked config's menu lacks items 2 and 3, the two exports, and keeps edit, duplicate
        // and delete.
        assertEquals(listOf(1, 4, 5), (0 until locked.size()).map { locked.getItem(it).itemId })
        screen.row("Office").requireViewById<View>(R.id.configMenuButton).tap()
        val open = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf(1, 2, 3, 4, 5), (0 until open.size()).map { open.getItem(it).itemId })

        // Duplicating Office: "Office (2)" is already taken, so the copy is named "Office (3)".
        screen.rowMenu("Office", 4)
        ScreensHost.idleUntil { frame(); "Office (3)" in screen.names() }
        assertEquals(activity.getString(R.string.config_toast_duplicated_format, "Office (3)"), toast())

        screen.rowMenu("Office (2)", 5)
        val confirm = latestDialog()
        assertEquals(activity.getString(R.string.config_delete_confirm_format, "Office (2)"), confirm.views().filterIsInstance<TextView>().first { it.id == android.R.id.message }.text.toString())
        confirm.press()
        ScreensHost.idleUntil { frame(); "Office (2)" !in screen.names() }
        // The copy went to the end of the list and Office (2) is gone.
        assertEquals(listOf("Office", "Sealed", "Office (3)"), stored().map { it.name })
        val copy = stored().last()
        // The copy keeps the server settings but gets its own id.
        assertEquals(stored().first().ssh, copy.ssh)
        assertFalse(copy.id == stored().first().id)
    }

    /**
     * A picked file and a pasted link both import through the actions panel; the locked link needs
     * its password.
     */
    @Test
    fun aPickedFileAndAPastedPasswordLockedLinkImport() {
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        binding.actionsToggle.tap()
        assertEquals(View.VISIBLE, binding.actionsPanel.visibility)

        // A config file holding an Xray link, picked in the document picker.
        binding.importFileButton.tap()
        // The imported config takes its name, "Picked", from the link's fragment.
        pickDocument(activity, "vless://id-1@127.0.0.1:8443?type=ws&path=%2Fws#Picked")
        ScreensHost.idleUntil { frame(); "Picked" in screen.names() }
        assertEquals(activity.getString(R.string.config_toast_imported_format, "Picked"), toast())

        // A pasted password-locked link asks for its password; a wrong one is refused.
        val link = passwordLink(ssh("Locked"), "open sesame")
        binding.importLinkButton.tap()
        // Positive on the link dialog sends the text on, and a locked link then opens a second
        // dialog for its password.
        latestDialog().apply { edits().single().setText(link) }.press()
        val prompt = latestDialog()
        assertEquals(activity.getString(R.string.config_import_password_title), prompt.views().filterIsInstance<TextView>().first { it.id == androidx.appcompat.R.id.alertTitle }.text.toString())
        prompt.edits().single().setText("wrong")
        prompt.press()
        // A wrong password shows the parser's own message as the toast and stores nothing.
        ScreensHost.idleUntil { frame(); toast() == "Wrong password or damaged locked config." }
        assertEquals("Wrong password or damaged locked config.", toast())

        binding.importLinkButton.tap()
        latestDialog().apply { edits().single().setText(link) }.press()
        latestDialog().apply { edits().single().setText("open sesame") }.press()
        ScreensHost.idleUntil { frame(); "Locked" in screen.names() }
        // Configs are kept in import order.
        assertEquals(listOf("Picked", "Locked"), stored().map { it.name })
    }

    /**
     * Each kind of refused import gives its own feedback and stores nothing, while a backup
     * restores only its good entries.
     */
    @Test
    fun importErrorsAndABackupRestore() {
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        binding.actionsToggle.tap()

        // A protected link goes to the protection check, which refuses it with its dialog.
        binding.importLinkButton.tap()
        latestDialog().apply { edits().single().setText("1FTnl.!!") }.press()
        // Waits until the latest dialog is showing and carries the version-mismatch title.
        ScreensHost.idleUntil { frame(); ShadowDialog.getLatestDialog().isShowing && latestDialog().views().any { it is TextView && it.text.toString() == activity.getString(R.string.config_version_mismatch_title) } }
        assertTrue(latestDialog().views().any { it is TextView && it.text.toString() == activity.getString(R.string.config_version_mismatch_title) })
        // A well-formed protected link: reading its lock is refused too, and shown as its import error.
        ShadowToast.reset()
        // With the toasts reset, any toast seen from now on comes from this import.
        binding.importLinkButton.tap()
        latestDialog().apply { edits().single().setText("1FTnl.AAAA") }.press()
        ScreensHost.idleUntil { frame(); toast() != null }
        assertNotNull(toast())
        assertTrue(stored().isEmpty())

        // A load-balance link: a damaged one is refused as such; the protected legs of a whole one
        // go to the protection check, which refuses them.
        binding.importLinkButton.tap()
        latestDialog().apply { edits().single().setText("1FTlb.!!") }.press()
        ScreensHost.idleUntil { frame(); toast() == activity.getString(R.string.load_balance_import_invalid) }
        assertEquals(activity.getString(R.string.load_balance_import_invalid), toast())
        binding.importLinkButton.tap()
        latestDialog().apply {
            // Both legs carry the protected-link prefix, so the group fails at them with "Invalid
            // config." and no group is kept.
            edits().single().setText("1FTlb." + LoadBalanceCodec.encode(LegBundle("Pair", LoadBalanceStrategy.FASTEST, "1FTnl.!!", "1FTnl.!!")))
        }.press()
        ScreensHost.idleUntil { frame(); toast() == "Invalid config." }
        assertEquals("Invalid config.", toast())
        assertTrue(runBlocking { AppServices.getLoadBalanceGroupRepository().groups.first() }.isEmpty())

        // A link whose config fails the validator's rules.
        binding.importLinkButton.tap()
        // The link for a nameless config reads, but validation then refuses it with its first
        // message.
        latestDialog().apply { edits().single().setText(openLink(ssh(""))) }.press()
        ScreensHost.idleUntil { frame(); toast() == "Config name is required." }
        assertEquals("Config name is required.", toast())
        assertTrue(stored().isEmpty())

        // A backup file restores each of its links; protected links in it are refused.
        binding.restoreBackupButton.tap()
        // A backup is JSON with an "entries" array of links; here one valid entry restores 1
        // config.
        pickDocument(activity, """{"entries":["${openLink(ssh("Restored"))}"]}""")
        ScreensHost.idleUntil { frame(); "Restored" in screen.names() }
        assertEquals(activity.getString(R.string.config_toast_restored_format, 1), toast())
        binding.restoreBackupButton.tap()
        pickDocument(activity, """{"entries":["1FTnl.AAAA"]}""")
        ScreensHost.idleUntil { frame(); toast() == "Invalid config." }
        assertEquals("Invalid config.", toast())
        // The refused entry added nothing, so only Restored is stored.
        assertEquals(listOf("Restored"), stored().map { it.name })
    }

    /**
     * Backup leaves locked configs out and says how many. In the chooser, Back up is enabled only
     * once a config is ticked, and the file is then refused.
     */
    @Test
    fun backupCountsProtectedConfigsOutAndTheProtectionCheckRefusesTheRest() {
        add(ssh("Office"), ssh("Home"), ssh("Sealed").copy(locked = true))
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        binding.actionsToggle.tap()
        binding.backupButton.tap()
        // One of the three configs is locked, so one is excluded and the "all" choice counts 2.
        assertEquals(activity.getString(R.string.config_excluded_from_backup_format, 1), toast())
        val choice = latestDialog()
        assertEquals(activity.getString(R.string.config_backup_all_format, 2), choice.listView.adapter.getItem(0).toString())
        // Position 1 of the choice list opens the per-config chooser.
        choice.listView.performItemClick(null, 1, 1L)
        frame()

        // Choose: Back up is off until a config is ticked; the protection check then refuses the file.
        val chooser = latestDialog()
        val backUp = chooser.getButton(DialogInterface.BUTTON_POSITIVE)
        // Only the unlocked configs are offered, each shown as its name and type.
        assertEquals(listOf("Office (SSH)", "Home (SSH)"), (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() })
        assertFalse(backUp.isEnabled)
        // Ticking position 1, which is Home, enables the button.
        chooser.listView.performItemClick(null, 1, 1L)
        assertTrue(backUp.isEnabled)
        backUp.performClick()
        // The toast shows "Failed requirement.", Kotlin's default message for a require call
        // without a message of its own.
        ScreensHost.idleUntil { frame(); toast() == "Failed requirement." }
        assertEquals("Failed requirement.", toast())
    }

    /**
     * Runs StoreJob with a BackupFile directly. A single whole-locked config or a single field
     * lock is enough to refuse the lot, and an empty choice is refused with its own message.
     */
    @Test
    fun aBackupRefusesProtectedConfigsAndAnEmptyChoice() {
        val (_, screen) = openConfigTab()
        val context = screen.requireContext()
        fun refusal(vararg configs: TunnelConfig) =
            assertThrows(IllegalArgumentException::class.java) { StoreJob(BackupFile("b.json", configs.toList()), screen, context).run() }.message
        assertEquals("Protected configs cannot be backed up.", refusal(ssh("A"), ssh("B").copy(locked = true)))
        assertEquals("Protected configs cannot be backed up.", refusal(ssh("A").copy(fieldLocks = ConfigFieldLocks.from(setOf(ConfigLockField.SERVER)))))
        assertEquals("Choose at least one config to back up.", refusal())
    }

    /**
     * Export (item 2) opens the lock dialog: lock all ticks every field, the expiry must be in the
     * future, and the import password is asked for twice. The export is then refused and nothing
     * is copied.
     */
    @Test
    fun exportingGoesThroughTheLockDialogAndThePasswordPromptAndTheProtectionCheckRefusesIt() {
        add(ssh("Office"))
        val (activity, screen) = openConfigTab()
        screen.rowMenu("Office", 2)
        val dialog = latestDialog()
        val all = dialog.box(R.string.config_lock_all_fields)
        // Ticking lock all ticks each of the seven field boxes below it.
        all.isChecked = true
        val fields = listOf(
            R.string.config_lock_profile_name, R.string.config_lock_server_host_port, R.string.config_lock_ssh_user_password,
            R.string.config_lock_payload, R.string.config_lock_remote_proxy, R.string.config_lock_ssl_sni, R.string.config_lock_note,
        ).map { dialog.box(it) }
        assertTrue(fields.all { it.isChecked })
        // With all fields locked, the official-app-only box stays disabled.
        assertFalse(dialog.box(R.string.config_official_app_only).isEnabled)

        // The expiry must lie in the future: a past day is refused, a later one is shown.
        dialog.button(R.string.config_set_date_time).tap()
        // Yesterday, at the time picker's default time, is in the past, so it is refused with a
        // toast.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        }.press()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).press()
        assertEquals(activity.getString(R.string.config_toast_expiry_future), toast())
        dialog.button(R.string.config_set_date_time).tap()
        // A date a year ahead is accepted, and the dialog then shows that year in its text.
        val nextYear = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH))
        }.press()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).press()
        assertTrue(dialog.views().any { it is TextView && it.text.toString().contains(nextYear.get(Calendar.YEAR).toString()) })

        // Requiring an import password makes the positive button open a prompt with two fields,
        // the password and its repeat.
        dialog.box(R.string.config_require_import_password).isChecked = true
        dialog.press()
        val prompt = latestDialog()
        val (password, repeat) = prompt.edits()
        password.setText("secret1")
        repeat.setText("secret1")
        prompt.press()
        ScreensHost.idleUntil { frame(); toast() == "Failed requirement." }
        assertEquals("Failed requirement.", toast())
        // The clipboard holds no clip, so the refused export copied nothing.
        assertNull(activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip)

        // The file export goes the same way to the protection check.
        screen.rowMenu("Office", 3)
        // Reset so the wait below sees the file export's own toast, not the earlier one.
        ShadowToast.reset()
        latestDialog().press()
        ScreensHost.idleUntil { frame(); toast() != null }
        assertEquals("Failed requirement.", toast())
    }

    /**
     * Locks the config already has are ticked and cannot be unticked, and turning lock all off
     * clears only the boxes it ticked.
     */
    @Test
    fun theLockDialogKeepsTheLocksAConfigHasAlready() {
        val (office) = add(ssh("Office").copy(fieldLocks = ConfigFieldLocks.from(setOf(ConfigLockField.SERVER))))
        val (_, screen) = openConfigTab()
        // The lock dialog is opened directly, with an exporter for Office.
        screen.showLockDialog("Export", office, ConfigExporter(screen, office, 0))
        frame()
        val dialog = latestDialog()
        val server = dialog.box(R.string.config_lock_server_host_port)
        assertTrue(server.isChecked)
        assertFalse(server.isEnabled)
        val all = dialog.box(R.string.config_lock_all_fields)
        // Lock all on, then off: SERVER stays ticked as an existing lock, while the profile name,
        // which lock all had ticked, is cleared.
        all.isChecked = true
        all.isChecked = false
        assertTrue(server.isChecked)
        assertFalse(dialog.box(R.string.config_lock_profile_name).isChecked)
    }

    /**
     * Two selected configs enable the load-balance button. The group follows the selection order,
     * and its default name joins both names with " + ".
     */
    @Test
    fun twoSelectedConfigsMakeALoadBalanceGroup() {
        add(ssh("Office"), ssh("Home"), ssh("Spare"))
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        screen.row("Office").performLongClick()
        frame()
        // One selected config is not enough to enable the button.
        assertFalse(binding.createLoadBalanceButton.isEnabled)
        screen.row("Home").tap()
        assertTrue(binding.createLoadBalanceButton.isEnabled)
        binding.createLoadBalanceButton.tap()
        // The first dialog is accepted as it opens, and the name dialog follows it.
        latestDialog().press()
        val nameDialog = latestDialog()
        // Office was selected first, then Home, which gives "Office + Home".
        assertEquals("Office + Home", nameDialog.edits().single().text.toString())
        nameDialog.edits().single().setText("Pair")
        nameDialog.press()
        ScreensHost.idleUntil { frame(); screen.selectedIds().isEmpty() }
        val group = runBlocking { AppServices.getLoadBalanceGroupRepository().groups.first() }.single()
        val (office, home) = stored()
        // Office, selected first, becomes the primary and Home the secondary.
        assertEquals(listOf("Pair", office.id, home.id), listOf(group.name, group.primaryConfigId, group.secondaryConfigId))
        assertTrue(screen.selectedIds().isEmpty())
        assertEquals(activity.getString(R.string.config_toast_group_created_format, "Pair"), toast())
    }

    /**
     * Search also matches the server host and ignores case. "EXAMPLE.COM" finds Office through its
     * host, and a search with no match shows the empty text.
     */
    @Test
    fun searchMatchesTheServerAsWellAsTheName() {
        add(ssh("Office", host = "office.example.com"), ssh("Home"))
        val (_, screen) = openConfigTab()
        ScreensHost.idleUntil { frame(); screen.names().size == 2 }
        val binding = screen.getBinding()
        binding.searchInput.setText("EXAMPLE.COM")
        frame()
        assertEquals(listOf("Office"), screen.names())
        assertEquals(View.GONE, binding.emptyText.visibility)
        binding.searchInput.setText("nowhere")
        frame()
        assertEquals(emptyList<String>(), screen.names())
        assertEquals(View.VISIBLE, binding.emptyText.visibility)
    }

    /**
     * Editing (item 1) is refused while a tunnel runs, and no editor dialog opens.
     */
    @Test
    fun editingIsRefusedWhileATunnelRuns() {
        ScreensHost.whileATunnelConnects({ port -> add(ssh("Office", port = port), ssh("Home")).first() }) {
            val (activity, screen) = openConfigTab()
            ScreensHost.idleUntil { frame(); screen.names().size == 2 }
            // Child 1 is Home, the config that is not connected, so the refusal holds even for a
            // row other than the running one.
            val row = screen.getBinding().configList.getChildAt(1)
            val dialogs = ShadowDialog.getShownDialogs().size
            row.requireViewById<View>(R.id.configMenuButton).tap()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
            frame()
            assertEquals(activity.getString(R.string.config_toast_disconnect_before_edit), toast())
            // The count of shown dialogs is unchanged, so no editor opened.
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        }
    }

    /**
     * Import file and Restore backup ask for different MIME types, and each decides what to do by
     * the file's content.
     */
    @Test
    fun whatAPickedFileHoldsDecidesBetweenImportAndRestore() {
        val (activity, screen) = openConfigTab()
        val binding = screen.getBinding()
        binding.actionsToggle.tap()

        // Import file: a backup picked there is restored link by link.
        binding.importFileButton.tap()
        val importPicker = pickDocument(activity, """{"entries":["${openLink(ssh("A"))}","${openLink(ssh("B"))}"]}""")
        // Import file offers JSON first, then any text, then any file.
        assertEquals(listOf("application/json", "text/*", "*/*"), importPicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        ScreensHost.idleUntil { frame(); screen.names() == listOf("A", "B") }
        // A backup picked through Import file is restored, and its two entries give the count 2.
        assertEquals(activity.getString(R.string.config_toast_restored_format, 2), toast())

        // Restore backup: a config's JSON is no backup, and nothing is stored.
        ShadowToast.reset()
        binding.restoreBackupButton.tap()
        val restorePicker = pickDocument(activity, ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), ssh("C")))
        // Restore backup asks for the backup type first.
        assertEquals("application/x-1ftunnel-backup", restorePicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.first())
        ScreensHost.idleUntil { toast() != null }
        // A single config's JSON is refused as not a backup, and the two configs restored earlier
        // stay as they were.
        assertEquals("Not a backup file.", toast())
        assertEquals(listOf("A", "B"), stored().map { it.name })
    }
}
