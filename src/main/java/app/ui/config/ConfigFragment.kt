/*
 * Runs the config screen. It inflates the screen, wires each button to ConfigMenuListener by an
 * index number, and starts five flow collectors whose values reach configState, uiState and the
 * other handlers, which forward them to ConfigStateUpdater. The visible list is allConfigs
 * filtered by the search query; refreshList recomputes that list along with the selection bar,
 * using the id set held in selection. Link, file and backup imports and backup exports go through
 * result launchers and coroutines tied to the view's lifecycle, and pendingBackup carries a backup
 * across a permission request. The SSH editor, the Xray editor and the export lock dialog are
 * built here, with shared choices held in Ref objects and the companion deciding which fields
 * show, which are locked and what config the Xray form yields.
 */
package app.ui.config

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.AppServices
import app.pickers.InputDialogHelper
import app.tunnel.ConnectionState
import app.tunnel.TunnelState
import app.tunnel2.TunnelSocketFactory
import app.tunnel.ui.DialogClickListener
import app.about.ActionClickListener
import app.diagnostics2.CheckedChangeListener
import app.ui.binding2.ConfigEditState
import app.ui.binding2.ProfileFormBinding
import app.ui.binding2.SettingsFormBinding
import app.tunnel.ConfigUtils
import app.tunnel.TunnelHelpers
import app.tunnel.XrayLinkParser
import app.tunnel.ui.ExportDialogShowListener
import app.tunnel.ui.MasterCheckListener
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SlowDnsConfig
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SlowDnsRecordType
import kotlin.jvm.internal.Ref
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

/**
 * The Config tab: the config list with its selection, the import/backup actions and the editors.
 * Its listeners, dialogs and coroutine bodies live beside it in this package and in app.tunnel.ui.
 */
class ConfigFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView. getBinding throws outside that window,
     * while refreshList and updateActionsToggle simply return.
     */
    @JvmField var binding: ConfigScreenBinding? = null

    /** Ids of the selected configs; the set lives in the holder's target. */
    @JvmField val selection = TunnelSocketFactory(8)
    /**
     * The full config list. filteredConfigs narrows it by the search text, and an empty query
     * returns this same list.
     */
    @JvmField var allConfigs: List<TunnelConfig> = emptyList()
    /**
     * Becomes true only after the first list has gone through configState, and it never goes back
     * to false.
     */
    @JvmField var configsLoaded = false
    @JvmField var connectionStatus: ConnectionState = ConnectionState.DISCONNECTED
    @JvmField var templates: List<PayloadTemplate> = emptyList()
    /**
     * In showSshEditor its payload fills a new form's payload field, and its selectedTemplateId
     * decides which template counts as chosen at the start.
     */
    @JvmField var defaultDraft: PayloadDraft = PayloadDraft()
    /**
     * Read by updateActionsToggle to show or hide the actions panel and to pick the toggle's
     * label.
     */
    @JvmField var actionsExpanded = false
    /**
     * Holds the backup built by exportBackup until startPendingBackupSave takes it. It survives
     * the storage-permission request made in between.
     */
    @JvmField var pendingBackup: ExportFile? = null

    /**
     * All three launchers are registered while the fragment is constructed, which
     * registerForActivityResult requires. Each one gets its own ActivityResultHandler kind, and
     * backupFileSaver requests a permission rather than a file.
     */
    @JvmField val configFilePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), callback(0))
    @JvmField val backupFilePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), callback(1))
    @JvmField val backupFileSaver: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), callback(2))

    /**
     * One adapter serves the fragment's whole life and is attached again to each new RecyclerView
     * in onViewCreated.
     */
    private val adapter = ConfigListAdapter(this)

    // ActivityResultHandler takes any result type; the kind says which one it gets.
    @Suppress("UNCHECKED_CAST")
    private fun <O> callback(kind: Int): ActivityResultCallback<O> =
        ActivityResultHandler(this, kind) as ActivityResultCallback<O>
    /**
     * The trimmed search text. It is empty until the user types.
     */
    private var query = ""

    /**
     * Throws NullPointerException when no view exists, so only code that runs while the view is
     * alive may call it.
     */
    fun getBinding(): ConfigScreenBinding = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val screen = ConfigScreenBinding.inflate(inflater, container)
        // The binding is stored before the root is returned, so onViewCreated can read it through
        // getBinding.
        binding = screen
        return screen.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val screen = getBinding()
        screen.configList.layoutManager = LinearLayoutManager(requireContext())
        screen.configList.adapter = adapter
        // Every button shares ConfigMenuListener, and the number picks the action, so these
        // numbers must stay in step with that listener's cases.
        screen.restoreBackupButton.setOnClickListener(ConfigMenuListener(this, 0))
        screen.clearSelectionButton.setOnClickListener(ConfigMenuListener(this, 1))
        screen.selectAllButton.setOnClickListener(ConfigMenuListener(this, 2))
        screen.deleteSelectedButton.setOnClickListener(ConfigMenuListener(this, 3))
        screen.createLoadBalanceButton.setOnClickListener(ConfigMenuListener(this, 4))
        screen.newSshButton.setOnClickListener(ConfigMenuListener(this, 5))
        screen.newXrayButton.setOnClickListener(ConfigMenuListener(this, 6))
        screen.actionsToggle.setOnClickListener(ConfigMenuListener(this, 7))
        screen.importFileButton.setOnClickListener(ConfigMenuListener(this, 8))
        screen.importLinkButton.setOnClickListener(ConfigMenuListener(this, 9))
        screen.backupButton.setOnClickListener(ConfigMenuListener(this, 10))
        screen.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every keystroke rebuilds the list; for example, typing "  eu " searches for
                // "eu", and clearing the field shows all configs again.
                query = s?.toString()?.trim().orEmpty()
                refreshList()
            }
        })
        // Back clears the selection while there is one; otherwise the activity handles it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (selectedIds().isNotEmpty()) {
                clearSelection()
            } else {
                // Disabling this callback before dispatching again makes the dispatcher skip it
                // and reach the next handler instead of calling itself. It is enabled again
                // afterwards so the next Back press still reaches it.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
        val owner = viewLifecycleOwner
        // All five collectors run in the view's lifecycle scope, so they are cancelled when the
        // view is destroyed and started afresh with a new view.
        owner.lifecycleScope.launch { collectConfigStateResumed() }
        owner.lifecycleScope.launch { collectUiStateStarted() }
        owner.lifecycleScope.launch { collectTunnelStateResumed() }
        owner.lifecycleScope.launch { collectPayloadStateStarted() }
        owner.lifecycleScope.launch { collectPayloadFlowStarted() }
        // Draws the toggle and the list once from the kept actionsExpanded, query and selection,
        // before any flow has emitted.
        updateActionsToggle()
        refreshList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding drops the old views. After this, list and toggle updates do nothing
        // until a new view exists.
        binding = null
    }

    // Flow handlers; ConfigStateUpdater holds their bodies.
    suspend fun configState(configs: List<TunnelConfig>) {
        ConfigStateUpdater(this, 0).emit(configs)
        // Set only after emit returns, so the update itself still sees the previous value, which
        // is false on the first load.
        configsLoaded = true
    }

    suspend fun uiState(message: String?) {
        ConfigStateUpdater(this, 1).emit(message)
    }

    suspend fun tunnelState(state: TunnelState) {
        ConfigStateUpdater(this, 2).emit(state)
    }

    suspend fun payloadState(list: List<PayloadTemplate>) {
        ConfigStateUpdater(this, 3).emit(list)
    }

    suspend fun payloadFlow(draft: PayloadDraft) {
        ConfigStateUpdater(this, 4).emit(draft)
    }

    @Suppress("UNCHECKED_CAST")
    fun selectedIds(): LinkedHashSet<String> = selection.target as LinkedHashSet<String>

    /** Configs whose name or endpoint contains the search text, ignoring case. */
    fun filteredConfigs(): List<TunnelConfig> {
        val text = query
        // An empty query returns allConfigs itself, with no copy made.
        if (text.isEmpty()) return allConfigs
        return allConfigs.filter {
            // Case is ignored on both fields; for example, the query "EU" matches a config named
            // "eu-north" or one whose endpoint contains "eu".
            it.name.contains(text, ignoreCase = true) || it.endpoint().contains(text, ignoreCase = true)
        }
    }

    fun refreshList() {
        // Returns without doing anything while there is no view, because the flows and dialogs can
        // call it at any time.
        val screen = binding ?: return
        val visible = filteredConfigs()
        adapter.submit(visible)
        screen.emptyText.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        // Counts the whole selected set, so ids hidden by the search filter still count toward the
        // bar and toward the two-config rule below.
        val count = selectedIds().size
        screen.selectionBar.visibility = if (count > 0) View.VISIBLE else View.GONE
        screen.selectionCountText.text = getString(R.string.config_selected_count_format, count)
        // A load-balance group is made of exactly two configs.
        screen.createLoadBalanceButton.isEnabled = count == 2
    }

    fun clearSelection() {
        // The set is cleared in place, and the list is then redrawn so the adapter and the
        // selection bar follow.
        selectedIds().clear()
        refreshList()
    }

    fun updateActionsToggle() {
        val screen = binding ?: return
        screen.actionsPanel.visibility = if (actionsExpanded) View.VISIBLE else View.GONE
        screen.actionsToggle.setText(if (actionsExpanded) R.string.config_actions_hide else R.string.config_actions_show)
    }

    fun showToast(message: String) {
        // Once the fragment is detached, context is null and the message is dropped.
        val context = context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(message: String) = showToast(message)

    /**
     * Rounds to the nearest pixel; for example, dp(20) at density 2.75 gives 20 × 2.75 + 0.5 =
     * 55.5, which truncates to 55.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** Called by the activity after it imported a shared config: the list scrolls to it. */
    fun showImported(id: String) {
        // Searches the filtered list because scroll positions are the adapter's positions. If the
        // search hides the config, indexOfFirst gives -1 and the list does not scroll.
        val index = filteredConfigs().indexOfFirst { it.id == id }
        if (index >= 0) binding?.configList?.scrollToPosition(index)
    }

    fun showLoadError() {
        showToast(getString(R.string.config_toast_load_failed))
    }

    fun showImportError(link: String, error: Throwable) {
        // Copied into a local so the is-check below can smart-cast it to MainActivity.
        val activity = activity
        if (activity is MainActivity) {
            MainActivity.showImportError(activity, link, error)
        } else {
            // Outside MainActivity, only a toast appears, with the error's message or the generic
            // invalid-config text.
            showToast(errorMessage(error, R.string.config_toast_invalid_config))
        }
    }

    /**
     * Falls back to the given string resource only when the throwable has no message.
     */
    fun errorMessage(error: Throwable, fallback: Int): String = error.message ?: getString(fallback)

    suspend fun saveConfig(config: TunnelConfig, onSaved: () -> Unit) {
        androidx.lifecycle.d0_2().saveConfig(this, config, onSaved)
    }

    /** Imports a pasted link (config, load-balance or Xray link). */
    fun importConfigLink(text: String) {
        val link = text.trim()
        // Blank or whitespace-only text is ignored without any message.
        if (link.isEmpty()) return
        // A password-locked link asks for its password first. Reading the lock can itself be
        // refused (the protection library), which is shown as the link's import error.
        val locked = runCatching { AppServices.getConfigRepository().isPasswordLocked(link) }
            .getOrElse { error -> showImportError(link, error); return }
        // A locked link stops here and asks for a password; the unlocked import further down does
        // not run for it.
        if (locked) {
            val context = requireContext()
            // The password input type masks the typed text.
            val input = InputDialogHelper.createTextInput(
                context,
                getString(R.string.config_import_password_hint),
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            )
            val dialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.config_import_password_title)
                .setView(InputDialogHelper.wrapInput(context, input))
                .setPositiveButton(R.string.action_import) { _, _ ->
                    val password = input.text?.toString().orEmpty().toCharArray()
                    viewLifecycleOwner.lifecycleScope.launch {
                        androidx.lifecycle.d0_2().importConfig(this@ConfigFragment, link, password)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            InputDialogHelper.focusInput(dialog, input)
            // Returning here keeps the unlocked import below from also running while the dialog
            // waits.
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Unlocked links are imported at once, with a null password.
            androidx.lifecycle.d0_2().importConfig(this@ConfigFragment, link, null)
        }
    }

    // Bodies for uriAction (UriActionCoroutine.kt): reading a picked file, telling a backup from
    // a config file, restoring a backup, importing a link.
    fun Uri.readConfigText(context: Context, mode: Int): String {
        // Reads the whole stream as UTF-8. A null stream throws with the import-failed text for
        // mode 0 and the restore-failed text for any other mode.
        val text = context.contentResolver.openInputStream(this)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException(
                getString(if (mode == 0) R.string.main_import_file_failed else R.string.config_toast_restore_failed),
            )
        // Trimmed so that leading or trailing blank lines do not reach the JSON or link parsers.
        return text.trim()
    }

    /** Passes only for a backup file: a JSON object whose entries are config links. */
    fun String.validateConfig() {
        // Only the throw matters here: the parsed links are discarded, and a file that is not a
        // backup makes backupLinks throw.
        backupLinks(this)
    }

    /** Restores every link of a backup file into the config list. */
    suspend fun String.suspendAction(context: Context) {
        // Every link is parsed before importConfigs runs, so one unparsable link fails the whole
        // restore and nothing is imported.
        val result = runCatching {
            val repository = AppServices.getConfigRepository()
            val configs = backupLinks(this).map { repository.parseConfig(it, null) }
            repository.importConfigs(configs)
        }
        // The count shown is the size of what importConfigs returns.
        result.onSuccess { showToast(context.getString(R.string.config_toast_restored_format, it.size)) }
        // A failure without a message shows the generic restore-failed text.
        result.onFailure { showToast(it.message ?: context.getString(R.string.config_toast_restore_failed)) }
    }

    @JvmName("importLinkText")
    fun String.importConfigLink() = importConfigLink(this)

    fun backUpConfigs(configs: List<TunnelConfig>) = exportBackup(configs)

    /** Backs up the given configs to Downloads; on API 28 and lower storage permission comes first. */
    fun exportBackup(configs: List<TunnelConfig>) {
        // Locale.US keeps the stamp's digits ASCII, whatever the device locale is, so file names
        // sort by time.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        pendingBackup = BackupFile("1ftunnel-backup-$stamp.json", configs)
        // Above API 28 no permission is checked. On older versions, 0 is
        // PackageManager.PERMISSION_GRANTED, and the check only runs there because of
        // short-circuit evaluation.
        if (Build.VERSION.SDK_INT > 28 ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
        ) {
            startPendingBackupSave()
        } else {
            // The permission result goes to the handler registered with kind 2. Until then,
            // pendingBackup keeps the file.
            backupFileSaver.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Saves whatever backup is still waiting; if nothing is waiting, it does nothing.
     */
    fun onStoragePermissionGranted() = startPendingBackupSave()

    fun clearPendingBackup() {
        // Drops a waiting backup so that a later permission grant saves nothing.
        pendingBackup = null
    }

    fun startPendingBackupSave() {
        // Returns when nothing is pending, so a second call does nothing.
        val file = pendingBackup ?: return
        // Cleared before the coroutine starts, so each backup is handed to exportFile only once.
        pendingBackup = null
        // The application context is passed on rather than the activity.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            androidx.lifecycle.d0_2().exportFile(this@ConfigFragment, file, context)
        }
    }

    /** Opens the SSH profile form, empty for a new profile or filled from config. */
    fun showSshEditor(config: TunnelConfig?) {
        val context = requireContext()
        val form = SettingsFormBinding.inflate(layoutInflater)
        val locks = config?.effectiveFieldLocks() ?: ConfigFieldLocks()
        val ssh = config?.ssh
        val inject = config?.inject
        // For a new profile, setText(null) leaves every field empty.
        form.tokenInput.setText(config?.name)
        form.userInput.setText(ssh?.host)
        // Port 22 is shown when there is no config or no SSH part.
        form.routeInput.setText((ssh?.port ?: 22).toString())
        form.dnsExtraInput.setText(ssh?.username)
        form.dnsInput.setText(ssh?.password)
        // A missing inject part, or any mode other than SLOWDNS and PROXY_SNI, checks the HTTP
        // button.
        form.modeGroup.check(
            when (inject?.mode) {
                InjectMode.SLOWDNS -> R.id.sshSlowDnsButton
                InjectMode.PROXY_SNI -> R.id.sshSslButton
                else -> R.id.sshHttpButton
            },
        )
        form.proxyInput.setText(inject?.sni)
        // The switch tells whether a payload is stored, but the field is filled either way. With
        // no stored payload, it shows the default draft's payload while the switch is off.
        form.autoSwitch.isChecked = inject?.payload != null
        val payload = inject?.payload ?: defaultDraft.payload
        form.mtuInput.setText(payload)
        form.bypassInput.setText(inject?.proxyHost?.let { host -> inject.proxyPort?.let { "$host:$it" } ?: host })
        val slowDns = config?.slowDns
        form.portInput.setText(slowDns?.resolver)
        form.nameInput.setText(slowDns?.nameserver)
        form.hostInput.setText(slowDns?.publicKey)
        // The note field holds the config's message.
        form.passInput.setText(config?.message)
        // Locked fields keep their stored values and can't be edited.
        form.tokenInput.isEnabled = ConfigLockField.PROFILE !in locks
        form.userInput.isEnabled = ConfigLockField.SERVER !in locks
        form.routeInput.isEnabled = ConfigLockField.SERVER !in locks
        form.dnsExtraInput.isEnabled = ConfigLockField.CREDENTIALS !in locks
        form.dnsInput.isEnabled = ConfigLockField.CREDENTIALS !in locks
        form.proxyInput.isEnabled = ConfigLockField.SNI !in locks
        form.mtuInput.isEnabled = ConfigLockField.PAYLOAD !in locks
        form.bypassInput.isEnabled = ConfigLockField.PROXY !in locks
        form.passInput.isEnabled = ConfigLockField.NOTE !in locks
        form.modeGroup.isEnabled = ConfigLockField.TRANSPORT !in locks
        // With the transport locked the stored SlowDNS settings are kept as they are.
        val slowDnsLocked = ConfigLockField.TRANSPORT in locks
        form.portInput.isEnabled = !slowDnsLocked
        form.nameInput.isEnabled = !slowDnsLocked
        form.hostInput.isEnabled = !slowDnsLocked
        // Kept in a Ref so the payload watcher, the template button listener and
        // updatePayloadSummary all read and change the same choice.
        val template = Ref.ObjectRef<PayloadTemplate?>()
        // A template counts as chosen only if it is the default draft's template and its payload
        // equals the payload shown; otherwise this is null and the button reads as custom.
        template.element = templates.firstOrNull { it.id == defaultDraft.selectedTemplateId && it.payload == payload }
        val recordType = Ref.ObjectRef<SlowDnsRecordType>()
        // AUTO when no SlowDNS settings are stored. The show listener receives the Ref, so a
        // change made there is what gets saved.
        recordType.element = slowDns?.recordType ?: SlowDnsRecordType.AUTO
        // The listeners are attached only after every field has its first value, so filling the
        // form does not fire them.
        form.modeGroup.addOnButtonCheckedListener(ToggleResultListener(form))
        form.autoSwitch.setOnCheckedChangeListener(CheckedChangeListener(1, form))
        form.mtuInput.addTextChangedListener(ConfigFieldTextWatcher(template, this, form, locks))
        form.templateButton.setOnClickListener(DialogClickListener(this, locks, template, form, 2))
        form.pasteAccountButton.setOnClickListener(ActionClickListener(this, 4, form))
        // Visibility and the template label are computed once for the starting values; later
        // changes come through the listeners above.
        updateSshTransportVisibility(form)
        updatePayloadSummary(template, this, form, locks)
        // The note shows as its HTML preview in place of the field; a tap edits it unless it is locked.
        val notePreview = HtmlPreview(form.notePreviewContainer, form.notePreview, form.passLayout, form.passInput, ConfigLockField.NOTE !in locks)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (config == null) R.string.config_new_ssh_title else R.string.config_edit_ssh_title)
            .setView(form.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(
            SshDialogShowListener(locks, inject, ssh, config, dialog, form, recordType, this, slowDnsLocked),
        )
        // Kind 0 and kind 1 tell the SSH editor and the Xray editor apart for the same dismiss
        // handling.
        dialog.setOnDismissListener(DismissListener(notePreview, 0))
        dialog.show()
    }

    /** Opens the Xray profile form (VMess, VLESS, Trojan), empty for a new profile or filled from config. */
    fun showXrayEditor(config: TunnelConfig?) {
        val context = requireContext()
        val form = ProfileFormBinding.inflate(layoutInflater)
        // Binds the SlowDNS section inside the same inflated tree, so both bindings share one
        // root.
        val slowDnsForm = ConfigEditState.bind(form.root)
        val locks = config?.effectiveFieldLocks() ?: ConfigFieldLocks()
        val xray = config?.xray
        // The order of these lists is the order of the dropdown rows, and later code maps a click
        // position or a label back through them.
        val networkOptions = XrayNetwork.values().toList()
        val securityOptions = listOf(TlsMode.NONE, TlsMode.TLS, TlsMode.REALITY)
        val recordTypes = ArrayList(SlowDnsRecordType.values().toList())
        // Each Ref holds the value chosen in one dropdown, where null means the core's default;
        // the dropdown itself holds only a label.
        val alpnRef = Ref.ObjectRef<Any?>()
        val flowRef = Ref.ObjectRef<Any?>()
        val fingerprintRef = Ref.ObjectRef<Any?>()
        val recordTypeRef = Ref.ObjectRef<Any?>()
        // With the transport locked the stored SlowDNS settings are kept as they are.
        val slowDnsLocked = ConfigLockField.TRANSPORT in locks
        val editing = config != null
        form.dnsInput.setText(config?.name)
        // VLESS is checked for a new profile or one without an Xray part.
        form.groupToggle.check(protocolButton(xray?.protocol ?: XrayProtocol.VLESS))
        form.secretInput.setText(xray?.host)
        // Port 443 is shown when there is no stored port.
        form.obfsKeyInput.setText((xray?.port ?: 443).toString())
        form.fingerprintInput.setText(xray?.uuid)
        form.pskInput.setText(xray?.password)
        form.portInput.setText(xray?.mode)
        form.obfsInput.setText(xray?.path)
        form.keyInput.setText(xray?.hostHeader)
        form.pathInput.setText(xray?.serviceName)
        form.sniInput.setText(xray?.sni)
        form.extraInput.setText(xray?.realityPublicKey)
        form.hostHeaderInput.setText(xray?.shortId)
        form.alpnInput.setText(xray?.spiderX)
        // Off unless the stored config allows insecure TLS.
        form.tlsSwitch.isChecked = xray?.allowInsecure ?: false
        form.ipInput.setText(config?.message)
        selectNetworkItem(form, networkOptions, xray?.network ?: XrayNetwork.WS)
        selectSecurityItem(form, securityOptions, xray?.security ?: TlsMode.NONE)
        setupAlpnDropdown(alpnRef, form, this, xray?.alpn)
        setupFlowDropdown(flowRef, form, this, xray?.flow)
        setupFingerprintDropdown(fingerprintRef, form, this, xray?.fingerprint)
        // Fills the SlowDNS fields and sets recordTypeRef before any listener can read it.
        bindSlowDnsFields(recordTypeRef, slowDnsForm, recordTypes, config?.slowDns)
        // As in the SSH editor, listeners are attached after the first values are set. Each one
        // receives the same options and locks that updateXrayVisibility needs.
        form.groupToggle.addOnButtonCheckedListener(ConfirmCallback(form, slowDnsForm, networkOptions, this, securityOptions, locks))
        form.networkDropdown.onItemClickListener = ConfigItemClickListener(form, slowDnsForm, networkOptions, this, securityOptions, locks, 0)
        form.securityDropdown.onItemClickListener = ConfigItemClickListener(form, slowDnsForm, networkOptions, this, securityOptions, locks, 1)
        slowDnsForm.slowDnsSwitch.setOnCheckedChangeListener(FieldLockToggleListener(form, slowDnsForm, networkOptions, this, securityOptions, locks))
        form.importButton.setOnClickListener(
            XrayImportClickListener(
                this, form, slowDnsLocked, networkOptions, securityOptions,
                alpnRef, flowRef, fingerprintRef, recordTypeRef, slowDnsForm, recordTypes, locks,
            ),
        )
        form.copyJsonButton.setOnClickListener(
            XrayJsonExportClickListener(
                form, slowDnsForm, xray, slowDnsLocked, config, this, recordTypeRef, editing, locks,
                networkOptions, securityOptions, alpnRef, flowRef, fingerprintRef,
            ),
        )
        // Shows and locks fields for the starting protocol, network and security; after that, the
        // listeners call it again.
        updateXrayVisibility(form, slowDnsForm, networkOptions, this, securityOptions, locks)
        val notePreview = HtmlPreview(form.notePreviewContainer, form.notePreview, form.noteLayout, form.ipInput, ConfigLockField.NOTE !in locks)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (config == null) R.string.config_new_xray_title else R.string.config_edit_xray_title)
            .setView(form.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Save is wired in DialogShowListener, which gets every Ref, so it builds the config from
        // the latest dropdown choices.
        dialog.setOnShowListener(
            DialogShowListener(
                locks, config, xray, dialog, networkOptions, securityOptions, form, slowDnsForm,
                recordTypeRef, alpnRef, flowRef, fingerprintRef, this, slowDnsLocked, editing,
            ),
        )
        dialog.setOnDismissListener(DismissListener(notePreview, 1))
        dialog.show()
    }

    /**
     * The export dialog of one config: field locks (the config's own locks stay ticked), expiry,
     * protection options; the exporter then makes the link or the file.
     */
    fun showLockDialog(title: String, config: TunnelConfig, exporter: ConfigExporter) {
        val context = requireContext()
        // The config's current locks; the dialog can only add to them.
        val existing = config.effectiveFieldLocks()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
        }
        // Each helper adds its row to container when called, so rows appear in the order of the
        // calls below.
        fun header(text: Int) = container.addView(createLabel(this, getString(text), 4))
        fun caption(text: String): TextView = createLabel(this, text, 2).also { container.addView(it) }
        fun box(text: Int, checked: Boolean): CheckBox = CheckBox(context).apply {
            setText(text)
            isChecked = checked
            // A 48dp minimum height keeps each checkbox row a usable touch target.
            minHeight = dp(48)
            container.addView(this)
        }
        val ssh = config.type == ConfigType.SSH
        header(R.string.config_locked_fields_section)
        // The note about existing locks appears only when the config already has some.
        if (existing.isNotEmpty()) caption(getString(R.string.config_lock_dialog_existing_locks))
        val selectAll = box(R.string.config_lock_all_fields, false)
        // SSH and Xray each get seven fields. SSH has PROXY but no TRANSPORT, and Xray has
        // TRANSPORT but no PROXY; the credentials, payload and SNI labels also depend on the type.
        val fields = buildList {
            add(ConfigLockField.PROFILE to R.string.config_lock_profile_name)
            add(ConfigLockField.SERVER to R.string.config_lock_server_host_port)
            add(ConfigLockField.CREDENTIALS to if (ssh) R.string.config_lock_ssh_user_password else R.string.config_lock_uuid_password)
            if (!ssh) add(ConfigLockField.TRANSPORT to R.string.config_lock_protocol_network_tls)
            add(ConfigLockField.PAYLOAD to if (ssh) R.string.config_lock_payload else R.string.config_lock_path_service_name)
            if (ssh) add(ConfigLockField.PROXY to R.string.config_lock_remote_proxy)
            add(ConfigLockField.SNI to if (ssh) R.string.config_lock_ssl_sni else R.string.config_lock_sni_host_header)
            add(ConfigLockField.NOTE to R.string.config_lock_note)
        }
        // A field that is locked already stays ticked: an export can add locks, never remove them.
        val checkBoxes = fields.associateTo(LinkedHashMap<ConfigLockField, CheckBox>()) { (field, label) ->
            field to box(label, field in existing).apply { isEnabled = field !in existing }
        }
        // Select-all starts ticked only when every listed field is already locked. It is set
        // before its listener exists, so nothing cascades.
        selectAll.isChecked = checkBoxes.values.all { it.isChecked }
        header(R.string.config_validity_section)
        // One Ref shared by both buttons' actions and by the show listener, which reads the final
        // expiry.
        val expiry = Ref.ObjectRef<Any?>()
        val expiryHint = caption(getString(R.string.config_no_expiry_hint))
        container.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each button runs its own action, and both actions update the same expiry value
                // and hint label.
                listOf(
                    R.string.config_set_date_time to ClearExpiryAction(this@ConfigFragment, expiry, expiryHint),
                    R.string.config_no_expiry to ClearExpiryAction(expiry, expiryHint, this@ConfigFragment),
                ).forEachIndexed { index, (label, action) ->
                    val button = com.google.android.material.button.MaterialButton(context)
                    button.setText(label)
                    button.setOnClickListener { action.invoke() }
                    addView(
                        button,
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            if (index > 0) marginStart = dp(8)
                        },
                    )
                }
            },
        )
        header(R.string.config_protection_section)
        // Always on and not stored.
        box(R.string.config_official_app_only, true).isEnabled = false
        // Ticked by default. When the config already blocks rooted devices, the box cannot be
        // unticked.
        val blockRoot = box(R.string.config_block_rooted_devices, true)
        if (config.blockRoot) blockRoot.isEnabled = false
        val preventReExport = box(R.string.config_prevent_re_export, false)
        val requirePassword = box(R.string.config_require_import_password, false)
        caption(getString(R.string.config_protection_summary))
        // One flag shared by the select-all listener and every field listener.
        val guard = Ref.BooleanRef()
        // The listeners are attached after the boxes have their starting state, so setting that
        // state does not fire them.
        selectAll.setOnCheckedChangeListener(SelectAllListener(guard, checkBoxes, selectAll, existing))
        checkBoxes.values.forEach { it.setOnCheckedChangeListener(MasterCheckListener(guard, selectAll, checkBoxes, 1)) }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(ScrollView(context).apply { addView(container) })
            .setPositiveButton(R.string.action_continue, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(
            ExportDialogShowListener(
                requirePassword, preventReExport, blockRoot, existing, dialog, checkBoxes, expiry, exporter, this,
            ),
        )
        dialog.show()
    }

    companion object {
        /** A text row of the export dialog: kind 2 is a caption, kind 4 a section header. */
        @JvmStatic
        fun createLabel(fragment: ConfigFragment, text: String, kind: Int): TextView =
            TextView(fragment.requireContext()).apply {
                this.text = text
                // Kind 4 is bold in the ink colour; every other kind is drawn in the muted colour.
                if (kind == 4) {
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.ink))
                } else {
                    setTextColor(ContextCompat.getColor(context, R.color.muted))
                }
            }

        /**
         * The when covers every protocol, so adding a protocol without a button fails to compile.
         */
        private fun protocolButton(protocol: XrayProtocol): Int = when (protocol) {
            XrayProtocol.VMESS -> R.id.xrayVmessButton
            XrayProtocol.VLESS -> R.id.xrayVlessButton
            XrayProtocol.TROJAN -> R.id.xrayTrojanButton
        }

        /**
         * Any other id, including View.NO_ID when nothing is checked, counts as VLESS.
         */
        private fun selectedProtocol(form: ProfileFormBinding): XrayProtocol = when (form.groupToggle.checkedButtonId) {
            R.id.xrayVmessButton -> XrayProtocol.VMESS
            R.id.xrayTrojanButton -> XrayProtocol.TROJAN
            else -> XrayProtocol.VLESS
        }

        /**
         * Enums show their lowercase name; for example, XrayNetwork.HTTPUPGRADE becomes
         * "httpupgrade" and TlsMode.REALITY becomes "reality". Other values use toString, and null
         * becomes "null".
         */
        private fun optionLabel(option: Any?): String = (option as? Enum<*>)?.name?.lowercase(Locale.US) ?: option.toString()

        /** The option whose label the dropdown shows; the first option when none matches. */
        private fun selectedOption(view: MaterialAutoCompleteTextView, options: List<*>): Any? =
            options.firstOrNull { optionLabel(it) == view.text.toString() } ?: options.firstOrNull()

        private fun showOptions(view: MaterialAutoCompleteTextView, options: List<*>, selected: Any?) {
            // Filtering is off in setText, so setting the text neither filters the list nor opens
            // it.
            view.setAdapter(ArrayAdapter(view.context, android.R.layout.simple_list_item_1, options.map { optionLabel(it) }))
            view.setText(optionLabel(selected), false)
        }

        @JvmStatic
        fun selectNetworkItem(form: ProfileFormBinding, networkOptions: List<*>, network: XrayNetwork) =
            showOptions(form.networkDropdown, networkOptions, network)

        @JvmStatic
        fun selectSecurityItem(form: ProfileFormBinding, securityOptions: List<*>, security: TlsMode) =
            showOptions(form.securityDropdown, securityOptions, security)

        /** A dropdown of fixed values plus the given one; null is the core's default. */
        private fun setupValueDropdown(
            ref: Ref.ObjectRef<Any?>,
            view: MaterialAutoCompleteTextView,
            fragment: ConfigFragment,
            options: List<String?>,
            value: String?,
        ) {
            // The value is trimmed, and blank counts as null, which is the default entry.
            val current = value?.trim()?.takeIf { it.isNotEmpty() }
            // A value outside the fixed list is appended. For example, ALPN " h3 " gives choices
            // [null, "h2", "http/1.1", "h2,http/1.1", "h3"] and shows "h3".
            val choices = if (current in options) options else options + current
            val labels = choices.map { it ?: fragment.getString(R.string.config_xray_option_default) }
            ref.element = current
            view.setAdapter(ArrayAdapter(view.context, android.R.layout.simple_list_item_1, labels))
            // indexOf always finds current, because the line above puts it into choices.
            view.setText(labels[choices.indexOf(current)], false)
            // Positions map back through choices because labels were built in the same order.
            view.setOnItemClickListener { _, _, position, _ -> ref.element = choices[position] }
        }

        @JvmStatic
        fun setupAlpnDropdown(ref: Ref.ObjectRef<Any?>, form: ProfileFormBinding, fragment: ConfigFragment, alpn: String?) =
            setupValueDropdown(ref, form.alpnDropdown, fragment, listOf(null, "h2", "http/1.1", "h2,http/1.1"), alpn)

        @JvmStatic
        fun setupFlowDropdown(ref: Ref.ObjectRef<Any?>, form: ProfileFormBinding, fragment: ConfigFragment, flow: String?) =
            setupValueDropdown(ref, form.flowDropdown, fragment, listOf(null, "xtls-rprx-vision"), flow)

        @JvmStatic
        fun setupFingerprintDropdown(ref: Ref.ObjectRef<Any?>, form: ProfileFormBinding, fragment: ConfigFragment, fingerprint: String?) =
            setupValueDropdown(
                ref, form.fingerprintDropdown, fragment,
                listOf(null, "chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized"),
                fingerprint,
            )

        /** Fills the SlowDNS section; the switch is on when the config has SlowDNS settings. */
        @JvmStatic
        fun bindSlowDnsFields(ref: Ref.ObjectRef<Any?>, slowDnsForm: ConfigEditState, recordTypes: List<*>, slowDns: SlowDnsConfig?) {
            // The switch is on exactly when SlowDNS settings are stored.
            slowDnsForm.slowDnsSwitch.isChecked = slowDns != null
            slowDnsForm.resolverInput.setText(slowDns?.resolver ?: "1.1.1.1")
            slowDnsForm.nameserverInput.setText(slowDns?.nameserver)
            slowDnsForm.publicKeyInput.setText(slowDns?.publicKey)
            val type = slowDns?.recordType ?: SlowDnsRecordType.AUTO
            ref.element = type
            showOptions(slowDnsForm.recordTypeDropdown, recordTypes, type)
            // The click position indexes recordTypes because showOptions built the labels in that
            // order.
            slowDnsForm.recordTypeDropdown.setOnItemClickListener { _, _, position, _ -> ref.element = recordTypes[position] }
        }

        /**
         * Shows the fields that apply to the chosen protocol, network and security, and disables
         * the locked ones.
         */
        @JvmStatic
        fun updateXrayVisibility(
            form: ProfileFormBinding,
            slowDnsForm: ConfigEditState,
            networkOptions: List<*>,
            @Suppress("UNUSED_PARAMETER") fragment: ConfigFragment,
            securityOptions: List<*>,
            locks: ConfigFieldLocks,
        ) {
            // GONE rather than INVISIBLE, so hidden fields take no space.
            fun View.shown(visible: Boolean) {
                visibility = if (visible) View.VISIBLE else View.GONE
            }
            val protocol = selectedProtocol(form)
            val network = selectedOption(form.networkDropdown, networkOptions)
            val security = selectedOption(form.securityDropdown, securityOptions)
            // WS, XHTTP and HTTPUPGRADE use a path and a host header; GRPC uses a service name
            // instead.
            val pathNetwork = network == XrayNetwork.WS || network == XrayNetwork.XHTTP || network == XrayNetwork.HTTPUPGRADE
            val secured = security == TlsMode.TLS || security == TlsMode.REALITY
            form.uuidLayout.shown(protocol != XrayProtocol.TROJAN)
            form.passwordLayout.shown(protocol == XrayProtocol.TROJAN)
            form.pathLayout.shown(pathNetwork)
            form.hostHeaderLayout.shown(pathNetwork)
            form.serviceNameLayout.shown(network == XrayNetwork.GRPC)
            form.modeLayout.shown(network == XrayNetwork.XHTTP)
            form.sniLayout.shown(secured)
            form.fingerprintLayout.shown(secured)
            form.alpnLayout.shown(security == TlsMode.TLS)
            form.tlsSwitch.shown(security == TlsMode.TLS)
            form.realityPublicKeyLayout.shown(security == TlsMode.REALITY)
            form.shortIdLayout.shown(security == TlsMode.REALITY)
            form.spiderXLayout.shown(security == TlsMode.REALITY)
            // XTLS Vision needs VLESS over RAW with TLS or REALITY.
            form.flowLayout.shown(protocol == XrayProtocol.VLESS && network == XrayNetwork.RAW && secured)
            // SlowDNS carries Xray only over WebSocket without TLS.
            slowDnsForm.root.shown(network == XrayNetwork.WS && security == TlsMode.NONE)
            // The inner fields follow the switch, even while the whole section is hidden.
            slowDnsForm.fields.shown(slowDnsForm.slowDnsSwitch.isChecked)
            // True means the transport is not locked, so the controls it governs stay enabled.
            val transport = ConfigLockField.TRANSPORT !in locks
            form.dnsInput.isEnabled = ConfigLockField.PROFILE !in locks
            form.secretInput.isEnabled = ConfigLockField.SERVER !in locks
            form.obfsKeyInput.isEnabled = ConfigLockField.SERVER !in locks
            // These inputs are the ones showXrayEditor fills from uuid and password.
            form.fingerprintInput.isEnabled = ConfigLockField.CREDENTIALS !in locks
            form.pskInput.isEnabled = ConfigLockField.CREDENTIALS !in locks
            form.obfsInput.isEnabled = ConfigLockField.PAYLOAD !in locks
            form.pathInput.isEnabled = ConfigLockField.PAYLOAD !in locks
            form.portInput.isEnabled = ConfigLockField.PAYLOAD !in locks
            form.sniInput.isEnabled = ConfigLockField.SNI !in locks
            form.keyInput.isEnabled = ConfigLockField.SNI !in locks
            form.ipInput.isEnabled = ConfigLockField.NOTE !in locks
            // Each protocol button is enabled or disabled one by one.
            for (index in 0 until form.groupToggle.childCount) form.groupToggle.getChildAt(index).isEnabled = transport
            // Every control tied to protocol, network, security and SlowDNS follows the TRANSPORT
            // lock.
            listOf(
                form.networkLayout, form.securityLayout, form.alpnLayout, form.flowLayout, form.fingerprintLayout,
                form.tlsSwitch, form.extraInput, form.hostHeaderInput, form.alpnInput, slowDnsForm.slowDnsSwitch,
                slowDnsForm.resolverInput, slowDnsForm.nameserverInput, slowDnsForm.publicKeyInput,
                slowDnsForm.recordTypeLayout,
            ).forEach { it.isEnabled = transport }
        }

        /** Text pasted into the Xray import dialog: a vmess/vless/trojan link or a config's JSON. */
        @JvmStatic
        fun parseConfigInput(fragment: ConfigFragment, text: String): TunnelConfig {
            val input = text.trim()
            // require throws IllegalArgumentException carrying the import-failed text.
            require(input.isNotEmpty()) { fragment.getString(R.string.config_toast_xray_import_failed) }
            // A supported link is tried first; any other text is taken as JSON, and its size is
            // checked before decoding.
            if (XrayLinkParser.findSupportedLink(input) != null) return XrayLinkParser.parseLink(input)
            ConfigUtils.checkConfigSize(input)
            return ConfigUtils.decoder.decodeFromString(TunnelConfig.serializer(), input)
        }

        /**
         * Reads the Xray form into a config; locked fields keep the stored values. A field that
         * fails its check shows its error and gives null.
         */
        @JvmStatic
        fun buildTunnelConfig(
            form: ProfileFormBinding,
            slowDnsForm: ConfigEditState,
            xray: XrayConfig?,
            slowDnsLocked: Boolean,
            config: TunnelConfig?,
            fragment: ConfigFragment,
            recordTypeRef: Ref.ObjectRef<Any?>,
            @Suppress("UNUSED_PARAMETER") editing: Boolean,
            locks: ConfigFieldLocks,
            networkOptions: List<*>,
            securityOptions: List<*>,
            alpnRef: Ref.ObjectRef<Any?>,
            flowRef: Ref.ObjectRef<Any?>,
            fingerprintRef: Ref.ObjectRef<Any?>,
        ): TunnelConfig? {
            // Clears the errors left from the last attempt, so only this attempt's failures show.
            listOf(
                form.nameLayout, form.hostLayout, form.portLayout, form.uuidLayout, form.passwordLayout, form.pathLayout,
                form.serviceNameLayout, slowDnsForm.resolverLayout, slowDnsForm.nameserverLayout, slowDnsForm.publicKeyLayout,
            ).forEach { it.error = null }
            // Blank input becomes null.
            fun optional(input: EditText): String? = input.getTrimmedText().takeIf { it.isNotEmpty() }
            // The lock is applied only when there is a stored Xray part, so the !! reads below
            // cannot meet null; a new profile reads the form.
            val transportLocked = ConfigLockField.TRANSPORT in locks && xray != null
            // A locked name comes from the stored config, or "" when there is none, which then
            // fails the name check.
            val name = if (ConfigLockField.PROFILE in locks) config?.name ?: "" else form.dnsInput.getTrimmedText()
            val serverLocked = ConfigLockField.SERVER in locks
            val host = if (serverLocked) xray?.host ?: "" else form.secretInput.getTrimmedText()
            // Non-numeric text gives null, which the range check below reports.
            val port = if (serverLocked) xray?.port else form.obfsKeyInput.getTrimmedText().toIntOrNull()
            val protocol = if (transportLocked) xray!!.protocol else selectedProtocol(form)
            val network = if (transportLocked) xray!!.network else selectedOption(form.networkDropdown, networkOptions) as XrayNetwork
            val security = if (transportLocked) xray!!.security else selectedOption(form.securityDropdown, securityOptions) as TlsMode
            val credentialsLocked = ConfigLockField.CREDENTIALS in locks
            val uuid = if (credentialsLocked) xray?.uuid else optional(form.fingerprintInput)
            // The password is kept untrimmed; whitespace-only text counts as missing.
            val password = if (credentialsLocked) xray?.password else form.pskInput.textOf().takeIf { it.isNotBlank() }
            val payloadLocked = ConfigLockField.PAYLOAD in locks
            val pathNetwork = network == XrayNetwork.WS || network == XrayNetwork.XHTTP || network == XrayNetwork.HTTPUPGRADE
            // A typed path is dropped for networks that do not use one. For example, on GRPC the
            // path becomes null while the service name is read.
            val path = if (payloadLocked) xray?.path else optional(form.obfsInput).takeIf { pathNetwork }
            val serviceName = if (payloadLocked) xray?.serviceName else optional(form.pathInput).takeIf { network == XrayNetwork.GRPC }
            val mode = if (payloadLocked) xray?.mode else optional(form.portInput).takeIf { network == XrayNetwork.XHTTP }
            val sniLocked = ConfigLockField.SNI in locks
            val secured = security != TlsMode.NONE
            val sni = if (sniLocked) xray?.sni else optional(form.sniInput).takeIf { secured }
            val hostHeader = if (sniLocked) xray?.hostHeader else optional(form.keyInput).takeIf { pathNetwork }
            val reality = security == TlsMode.REALITY
            // Remembers only the first failing field in check order, but every failing field still
            // shows its own error.
            var focusTarget: TextInputEditText? = null
            if (name.isBlank()) {
                form.nameLayout.error = fragment.getString(R.string.config_name_required)
                focusTarget = focusTarget ?: form.dnsInput
            }
            if (host.isBlank()) {
                form.hostLayout.error = fragment.getString(R.string.config_ssh_host_required)
                focusTarget = focusTarget ?: form.secretInput
            }
            // For example, "0", "70000" and an empty field all give the range error.
            if (port == null || port !in 1..65_535) {
                form.portLayout.error = fragment.getString(R.string.config_port_range_required)
                focusTarget = focusTarget ?: form.obfsKeyInput
            }
            if (protocol != XrayProtocol.TROJAN && uuid.isNullOrBlank()) {
                form.uuidLayout.error = fragment.getString(R.string.config_uuid_required)
                focusTarget = focusTarget ?: form.fingerprintInput
            }
            if (protocol == XrayProtocol.TROJAN && password.isNullOrBlank()) {
                form.passwordLayout.error = fragment.getString(R.string.config_password_required)
                focusTarget = focusTarget ?: form.pskInput
            }
            // Mirrors the rule in updateXrayVisibility: SlowDNS needs WS, no TLS and the switch
            // on.
            val slowDnsShown = network == XrayNetwork.WS && security == TlsMode.NONE && slowDnsForm.slowDnsSwitch.isChecked
            val slowDns = when {
                // Locked SlowDNS keeps the stored settings, whatever the network or the switch
                // says.
                slowDnsLocked -> config?.slowDns
                !slowDnsShown -> null
                else -> SlowDnsConfig(
                    resolver = TunnelHelpers.stripControlChars(slowDnsForm.resolverInput.getTrimmedText()),
                    nameserver = TunnelHelpers.stripControlChars(slowDnsForm.nameserverInput.getTrimmedText()),
                    publicKey = TunnelHelpers.stripControlChars(slowDnsForm.publicKeyInput.getTrimmedText()),
                    recordType = recordTypeRef.element as? SlowDnsRecordType ?: SlowDnsRecordType.AUTO,
                )
            }
            // Locked settings are not checked again; only settings read from the form are checked.
            if (slowDns != null && !slowDnsLocked) {
                if (!TunnelHelpers.isValidSlowDnsResolver(slowDns.resolver)) {
                    slowDnsForm.resolverLayout.error = fragment.getString(R.string.slowdns_invalid_resolver)
                    focusTarget = focusTarget ?: slowDnsForm.resolverInput
                }
                if (!TunnelHelpers.isValidDomain(slowDns.nameserver)) {
                    slowDnsForm.nameserverLayout.error = fragment.getString(R.string.slowdns_invalid_nameserver)
                    focusTarget = focusTarget ?: slowDnsForm.nameserverInput
                }
                if (!TunnelHelpers.isValidSlowDnsPublicKey(slowDns.publicKey)) {
                    slowDnsForm.publicKeyLayout.error =
                        fragment.getString(R.string.slowdns_invalid_public_key_format, slowDns.publicKey.length)
                    focusTarget = focusTarget ?: slowDnsForm.publicKeyInput
                }
            }
            val target = focusTarget
            if (target != null) {
                // Posting runs the focus request after the current click handling finishes.
                form.root.post(FocusRequester(target, 1))
                fragment.showToast(fragment.getString(R.string.config_toast_check_fields))
                // Null tells the caller that at least one field failed.
                return null
            }
            val xrayConfig = XrayConfig(
                protocol = protocol,
                host = host,
                port = requireNotNull(port),
                uuid = uuid.takeIf { protocol != XrayProtocol.TROJAN },
                password = password.takeIf { protocol == XrayProtocol.TROJAN },
                security = security,
                network = network,
                path = path,
                serviceName = serviceName,
                sni = sni,
                hostHeader = hostHeader,
                wildcardHost = xray?.wildcardHost,
                mode = mode,
                allowInsecure = if (transportLocked) xray!!.allowInsecure else security == TlsMode.TLS && form.tlsSwitch.isChecked,
                alpn = if (transportLocked) xray!!.alpn else (alpnRef.element as String?).takeIf { security == TlsMode.TLS },
                flow = if (transportLocked) xray!!.flow else (flowRef.element as String?).takeIf {
                    protocol == XrayProtocol.VLESS && network == XrayNetwork.RAW && secured
                },
                fingerprint = if (transportLocked) xray!!.fingerprint else (fingerprintRef.element as String?).takeIf { secured },
                realityPublicKey = if (transportLocked) xray!!.realityPublicKey else optional(form.extraInput).takeIf { reality },
                shortId = if (transportLocked) xray!!.shortId else optional(form.hostHeaderInput).takeIf { reality },
                spiderX = if (transportLocked) xray!!.spiderX else optional(form.alpnInput).takeIf { reality },
            )
            // valueOf throws IllegalArgumentException unless ConfigType has a constant with the
            // protocol's exact name.
            val type = ConfigType.valueOf(protocol.name)
            // An existing config is copied so fields not set here keep their values; the SSH
            // parts are cleared.
            return (config ?: TunnelConfig(type = type, name = name)).copy(
                type = type,
                name = name,
                message = if (ConfigLockField.NOTE in locks) config?.message else form.ipInput.textOf().trim().takeIf { it.isNotBlank() },
                ssh = null,
                inject = null,
                xray = xrayConfig,
                slowDns = slowDns,
            )
        }

        /** SNI shows in SSL mode only; payload and proxy follow the switch; SlowDNS has its own fields. */
        @JvmStatic
        fun updateSshTransportVisibility(form: SettingsFormBinding) {
            // When SlowDNS is chosen, the payload switch and the payload section both hide.
            val slowDns = form.isSshSlowDnsSelected()
            // Only the SSL button shows the SNI field.
            form.proxyLayout.visibility = if (form.modeGroup.checkedButtonId == R.id.sshSslButton) View.VISIBLE else View.GONE
            form.autoSwitch.visibility = if (slowDns) View.GONE else View.VISIBLE
            // The payload section needs both a non-SlowDNS transport and the switch turned on.
            form.payloadSection.visibility = if (!slowDns && form.autoSwitch.isChecked) View.VISIBLE else View.GONE
            form.slowDnsSection.visibility = if (slowDns) View.VISIBLE else View.GONE
        }

        @JvmStatic
        fun onToggleChanged(form: SettingsFormBinding) = updateSshTransportVisibility(form)

        /** The template button names the chosen template while the payload still matches it. */
        @JvmStatic
        fun updatePayloadSummary(
            template: Ref.ObjectRef<*>,
            fragment: ConfigFragment,
            form: SettingsFormBinding,
            locks: ConfigFieldLocks,
        ) {
            // Null when no template is chosen or an earlier edit cleared it.
            val chosen = template.element as PayloadTemplate?
            val matches = chosen != null && chosen.payload == readText(form.mtuInput)
            // Clearing is lasting: if a payload "X" gets one extra character, the choice is
            // dropped, and deleting that character does not bring it back until a template is
            // picked again.
            if (chosen != null && !matches) template.element = null
            form.templateButton.text = if (matches) {
                // The !! holds because matches is true only when chosen is not null.
                fragment.getString(R.string.config_payload_template_format, chosen!!.name)
            } else {
                fragment.getString(R.string.config_payload_custom)
            }
            // The template button follows the PAYLOAD lock.
            form.templateButton.isEnabled = ConfigLockField.PAYLOAD !in locks
        }

        @JvmStatic
        fun onPayloadTemplateChanged(
            template: Ref.ObjectRef<*>,
            fragment: ConfigFragment,
            form: SettingsFormBinding,
            locks: ConfigFieldLocks,
        ) = updatePayloadSummary(template, fragment, form, locks)

        /** Locked configs and configs with field locks can't be edited, exported or backed up. */
        @JvmStatic
        fun isEditable(config: TunnelConfig): Boolean =
            !config.locked && !config.effectiveFieldLocks().isNotEmpty()

        /** True while the tunnel runs (or is starting) with this config. */
        @JvmStatic
        fun isConnectedTo(id: String): Boolean {
            // Reads the tunnel state's current value once; nothing observes later changes.
            val state = AppServices.getTunnelManager().state.value
            // An active tunnel running some other config gives false.
            return state.isActive() && state.activeConfigId == id
        }

        @JvmStatic
        fun isActive(id: String): Boolean = isConnectedTo(id)

        @JvmStatic
        fun readText(input: EditText): String = input.text?.toString().orEmpty()

        @JvmStatic
        fun getTrimmedText(input: EditText): String = readText(input).trim()

        /** Reads the text behind a picked document. */
        @JvmStatic
        fun readConfigText(fragment: ConfigFragment, uri: Uri): String =
            with(fragment) { uri.readConfigText(requireContext(), 0) }

        /** The links of a backup file ({"entries": [...]}); anything else throws. */
        @JvmStatic
        fun backupLinks(text: String): List<String> {
            // Malformed JSON throws from the parser, a top level that is not an object throws from
            // jsonObject, a missing key throws "Not a backup file.", and an "entries" value that
            // is not an array throws from jsonArray.
            val entries = Json.parseToJsonElement(text).jsonObject["entries"]?.jsonArray
                ?: throw IllegalArgumentException("Not a backup file.")
            // Each entry must be a primitive. {"entries":["a","b"]} gives ["a","b"], an object
            // entry throws, and an empty array gives an empty list.
            return entries.map { it.jsonPrimitive.content }
        }
    }
}

/** The field's text, trimmed; Kotlin callers' form of ConfigFragment.getTrimmedText. */
fun EditText.getTrimmedText(): String = ConfigFragment.getTrimmedText(this)

/** The field's text as typed. */
fun EditText.textOf(): String = ConfigFragment.readText(this)
