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
import android.widget.EditText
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
import app.ui.binding2.SettingsFormBinding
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
    @JvmField var binding: ConfigScreenBinding? = null

    /** Ids of the selected configs; the set lives in the holder's target. */
    @JvmField val selection = TunnelSocketFactory(8)
    @JvmField var allConfigs: List<TunnelConfig> = emptyList()
    @JvmField var configsLoaded = false
    @JvmField var connectionStatus: ConnectionState = ConnectionState.DISCONNECTED
    @JvmField var templates: List<PayloadTemplate> = emptyList()
    @JvmField var defaultDraft: PayloadDraft = PayloadDraft()
    @JvmField var actionsExpanded = false
    @JvmField var pendingBackup: ExportFile? = null

    @JvmField val configFilePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), callback(0))
    @JvmField val backupFilePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), callback(1))
    @JvmField val backupFileSaver: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), callback(2))

    private val adapter = ConfigListAdapter(this)

    // ActivityResultHandler takes any result type; the kind says which one it gets.
    @Suppress("UNCHECKED_CAST")
    private fun <O> callback(kind: Int): ActivityResultCallback<O> =
        ActivityResultHandler(this, kind) as ActivityResultCallback<O>
    private var query = ""

    fun getBinding(): ConfigScreenBinding = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val screen = ConfigScreenBinding.inflate(inflater, container)
        binding = screen
        return screen.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val screen = getBinding()
        screen.configList.layoutManager = LinearLayoutManager(requireContext())
        screen.configList.adapter = adapter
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
                query = s?.toString()?.trim().orEmpty()
                refreshList()
            }
        })
        // Back clears the selection while there is one; otherwise the activity handles it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (selectedIds().isNotEmpty()) {
                clearSelection()
            } else {
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
        val owner = viewLifecycleOwner
        owner.lifecycleScope.launch { collectConfigStateResumed() }
        owner.lifecycleScope.launch { collectUiStateStarted() }
        owner.lifecycleScope.launch { collectTunnelStateResumed() }
        owner.lifecycleScope.launch { collectPayloadStateStarted() }
        owner.lifecycleScope.launch { collectPayloadFlowStarted() }
        updateActionsToggle()
        refreshList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    // Flow handlers; ConfigStateUpdater holds their bodies.
    suspend fun configState(configs: List<TunnelConfig>) {
        ConfigStateUpdater(this, 0).emit(configs)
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
        if (text.isEmpty()) return allConfigs
        return allConfigs.filter {
            it.name.contains(text, ignoreCase = true) || it.endpoint().contains(text, ignoreCase = true)
        }
    }

    fun refreshList() {
        val screen = binding ?: return
        val visible = filteredConfigs()
        adapter.submit(visible)
        screen.emptyText.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        val count = selectedIds().size
        screen.selectionBar.visibility = if (count > 0) View.VISIBLE else View.GONE
        screen.selectionCountText.text = getString(R.string.config_selected_count_format, count)
        // A load-balance group is made of exactly two configs.
        screen.createLoadBalanceButton.isEnabled = count == 2
    }

    fun clearSelection() {
        selectedIds().clear()
        refreshList()
    }

    fun updateActionsToggle() {
        val screen = binding ?: return
        screen.actionsPanel.visibility = if (actionsExpanded) View.VISIBLE else View.GONE
        screen.actionsToggle.setText(if (actionsExpanded) R.string.config_actions_hide else R.string.config_actions_show)
    }

    fun showToast(message: String) {
        val context = context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(message: String) = showToast(message)

    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** Called by the activity after it imported a shared config: the list scrolls to it. */
    fun showImported(id: String) {
        val index = filteredConfigs().indexOfFirst { it.id == id }
        if (index >= 0) binding?.configList?.scrollToPosition(index)
    }

    fun showLoadError() {
        showToast(getString(R.string.config_toast_load_failed))
    }

    fun showImportError(link: String, error: Throwable) {
        val activity = activity
        if (activity is MainActivity) {
            MainActivity.showImportError(activity, link, error)
        } else {
            showToast(errorMessage(error, R.string.config_toast_invalid_config))
        }
    }

    fun errorMessage(error: Throwable, fallback: Int): String = error.message ?: getString(fallback)

    suspend fun saveConfig(config: TunnelConfig, onSaved: () -> Unit) {
        androidx.lifecycle.d0_2().saveConfig(this, config, onSaved)
    }

    /** Imports a pasted link (config, load-balance or Xray link). */
    fun importConfigLink(text: String) {
        val link = text.trim()
        if (link.isEmpty()) return
        // A password-locked link asks for its password first.
        if (AppServices.getConfigRepository().isPasswordLocked(link)) {
            val context = requireContext()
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
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            androidx.lifecycle.d0_2().importConfig(this@ConfigFragment, link, null)
        }
    }

    // Bodies for uriAction (UriActionCoroutine.kt): reading a picked file, telling a backup from
    // a config file, restoring a backup, importing a link.
    fun Uri.readConfigText(context: Context, mode: Int): String {
        val text = context.contentResolver.openInputStream(this)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException(
                getString(if (mode == 0) R.string.main_import_file_failed else R.string.config_toast_restore_failed),
            )
        return text.trim()
    }

    /** Passes only for a backup file: a JSON object whose entries are config links. */
    fun String.validateConfig() {
        backupLinks(this)
    }

    /** Restores every link of a backup file into the config list. */
    suspend fun String.suspendAction(context: Context) {
        val result = runCatching {
            val repository = AppServices.getConfigRepository()
            val configs = backupLinks(this).map { repository.parseConfig(it, null) }
            repository.importConfigs(configs)
        }
        result.onSuccess { showToast(context.getString(R.string.config_toast_restored_format, it.size)) }
        result.onFailure { showToast(it.message ?: context.getString(R.string.config_toast_restore_failed)) }
    }

    fun String.importConfigLink() = importConfigLink(this)

    fun backUpConfigs(configs: List<TunnelConfig>) = exportBackup(configs)

    /** Backs up the given configs to Downloads; on API 28 and lower storage permission comes first. */
    fun exportBackup(configs: List<TunnelConfig>) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        pendingBackup = BackupFile("1ftunnel-backup-$stamp.json", configs)
        if (Build.VERSION.SDK_INT > 28 ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
        ) {
            startPendingBackupSave()
        } else {
            backupFileSaver.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    fun onStoragePermissionGranted() = startPendingBackupSave()

    fun clearPendingBackup() {
        pendingBackup = null
    }

    fun startPendingBackupSave() {
        val file = pendingBackup ?: return
        pendingBackup = null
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
        form.tokenInput.setText(config?.name)
        form.userInput.setText(ssh?.host)
        form.routeInput.setText((ssh?.port ?: 22).toString())
        form.dnsExtraInput.setText(ssh?.username)
        form.dnsInput.setText(ssh?.password)
        form.modeGroup.check(
            when (inject?.mode) {
                InjectMode.SLOWDNS -> R.id.sshSlowDnsButton
                InjectMode.PROXY_SNI -> R.id.sshSslButton
                else -> R.id.sshHttpButton
            },
        )
        form.proxyInput.setText(inject?.sni)
        form.autoSwitch.isChecked = inject?.payload != null
        val payload = inject?.payload ?: defaultDraft.payload
        form.mtuInput.setText(payload)
        form.bypassInput.setText(inject?.proxyHost?.let { host -> inject.proxyPort?.let { "$host:$it" } ?: host })
        val slowDns = config?.slowDns
        form.portInput.setText(slowDns?.resolver)
        form.nameInput.setText(slowDns?.nameserver)
        form.hostInput.setText(slowDns?.publicKey)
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
        val template = Ref.ObjectRef<PayloadTemplate?>()
        template.element = templates.firstOrNull { it.id == defaultDraft.selectedTemplateId && it.payload == payload }
        val recordType = Ref.ObjectRef<SlowDnsRecordType>()
        recordType.element = slowDns?.recordType ?: SlowDnsRecordType.AUTO
        form.modeGroup.addOnButtonCheckedListener(ToggleResultListener(form))
        form.autoSwitch.setOnCheckedChangeListener(CheckedChangeListener(1, form))
        form.mtuInput.addTextChangedListener(ConfigFieldTextWatcher(template, this, form, locks))
        form.templateButton.setOnClickListener(DialogClickListener(this, locks, template, form, 2))
        form.pasteAccountButton.setOnClickListener(ActionClickListener(this, 4, form))
        updateSshTransportVisibility(form)
        updatePayloadSummary(template, this, form, locks)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(if (config == null) R.string.config_new_ssh_title else R.string.config_edit_ssh_title)
            .setView(form.root)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(
            SshDialogShowListener(locks, inject, ssh, config, dialog, form, recordType, this, slowDnsLocked),
        )
        dialog.show()
    }

    companion object {
        /** SNI shows in SSL mode only; payload and proxy follow the switch; SlowDNS has its own fields. */
        @JvmStatic
        fun updateSshTransportVisibility(form: SettingsFormBinding) {
            val slowDns = form.isSshSlowDnsSelected()
            form.proxyLayout.visibility = if (form.modeGroup.checkedButtonId == R.id.sshSslButton) View.VISIBLE else View.GONE
            form.autoSwitch.visibility = if (slowDns) View.GONE else View.VISIBLE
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
            val chosen = template.element as PayloadTemplate?
            val matches = chosen != null && chosen.payload == readText(form.mtuInput)
            if (chosen != null && !matches) template.element = null
            form.templateButton.text = if (matches) {
                fragment.getString(R.string.config_payload_template_format, chosen!!.name)
            } else {
                fragment.getString(R.string.config_payload_custom)
            }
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
            val state = AppServices.getTunnelManager().state.value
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
            val entries = Json.parseToJsonElement(text).jsonObject["entries"]?.jsonArray
                ?: throw IllegalArgumentException("Not a backup file.")
            return entries.map { it.jsonPrimitive.content }
        }
    }
}

/** The field's text, trimmed; Kotlin callers' form of ConfigFragment.getTrimmedText. */
fun EditText.getTrimmedText(): String = ConfigFragment.getTrimmedText(this)

/** The field's text as typed. */
fun EditText.textOf(): String = ConfigFragment.readText(this)
