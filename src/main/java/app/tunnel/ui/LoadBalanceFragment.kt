/*
 * Lists load-balance groups, each of which pairs two tunnel profiles under one strategy, and shows
 * a live panel while the load-balanced tunnel runs. It also builds the dialogs that create, edit
 * and export a group. The public fields groups, profiles, tunnelState and balanceState hold the
 * latest data and can be set from outside. renderGroups and updateLivePanel read only these fields
 * and rebuild their views from them. Both return early once onDestroyView has cleared binding.
 * Dialog choices live in Ref holders shared with the listener objects, so a pick stored by one
 * listener is what the later dialog callback reads.
 */
package app.tunnel.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.braroro.app.R
import app.ui.binding2.FragmentLoadBalanceBinding
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.TunnelConfig
import app.tunnel.ConnectionState
import app.tunnel.LoadBalanceLegState
import app.tunnel.LoadBalanceState
import app.tunnel.TunnelState
import app.binding.LoadBalanceItemBinding
import app.home.HomeActionCallback
import app.pickers.InputDialogHelper
import app.security.ProfileExportPolicy
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.Locale
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.tunnel.LoadBalanceLegStatus
import app.tunnel.LoadBalanceStatus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class LoadBalanceFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Render methods return early when it is
     * null, and onViewCreated throws through requireNotNull.
     */
    @JvmField
    var binding: FragmentLoadBalanceBinding? = null
    @JvmField
    var pendingExport: PendingFileExport? = null
    /**
     * Each entry becomes one row in renderGroups, and an empty list shows the empty text instead.
     * updateLivePanel also searches it by balanceState.groupId to find the running group's
     * strategy.
     */
    @JvmField
    var groups: List<LoadBalanceGroup> = emptyList()
    /**
     * Used to turn a group's two config ids into display names; an id with no match shows the
     * deleted-profile text. showGroupDialog refuses to open with fewer than two entries.
     */
    @JvmField
    var profiles: List<TunnelConfig> = emptyList()
    /**
     * A group counts as running only when activeConfigId is the literal "load-balance", status is
     * not DISCONNECTED and balanceState.groupId equals that group's id.
     */
    @JvmField
    var tunnelState: TunnelState = TunnelState()
    /**
     * Supplies the overall balancer status, the running group's id and the two per-leg states
     * shown in the live panel.
     */
    @JvmField
    var balanceState: LoadBalanceState = LoadBalanceState()
    /**
     * Registered as a field initializer because the Activity Result API accepts registrations only
     * before the fragment is started. It requests one runtime permission and passes the granted
     * Boolean to ResultCallbackDispatcher with kind 0.
     */
    val importLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultCallbackDispatcher(0, this) as ActivityResultCallback<Boolean>)

    /**
     * Inflates the layout with attachToRoot false, then binds its nine views by hand. Only the
     * innermost branch, where every lookup succeeded, sets binding and returns. Any failed lookup
     * falls through to the throw, with missingId already set to the id that just failed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_load_balance, container, false)
        // Each required view is looked up in turn; the first missing one is reported by its resource name.
        var missingId = R.id.createGroupButton
        val createGroupButton = ViewBindings.findChildViewById(view, R.id.createGroupButton) as MaterialButton?
        if (createGroupButton != null) {
            missingId = R.id.loadBalanceEmptyText
            val loadBalanceEmptyText = ViewBindings.findChildViewById(view, R.id.loadBalanceEmptyText) as TextView?
            if (loadBalanceEmptyText != null) {
                missingId = R.id.loadBalanceGroupList
                val loadBalanceGroupList = ViewBindings.findChildViewById(view, R.id.loadBalanceGroupList) as LinearLayout?
                if (loadBalanceGroupList != null) {
                    missingId = R.id.loadBalanceLegAText
                    val loadBalanceLegAText = ViewBindings.findChildViewById(view, R.id.loadBalanceLegAText) as TextView?
                    if (loadBalanceLegAText != null) {
                        missingId = R.id.loadBalanceLegBText
                        val loadBalanceLegBText = ViewBindings.findChildViewById(view, R.id.loadBalanceLegBText) as TextView?
                        if (loadBalanceLegBText != null) {
                            missingId = R.id.loadBalanceLivePanel
                            val loadBalanceLivePanel = ViewBindings.findChildViewById(view, R.id.loadBalanceLivePanel) as LinearLayout?
                            if (loadBalanceLivePanel != null) {
                                missingId = R.id.loadBalanceStatusText
                                val loadBalanceStatusText = ViewBindings.findChildViewById(view, R.id.loadBalanceStatusText) as TextView?
                                if (loadBalanceStatusText != null) {
                                    missingId = R.id.openLoadBalanceGuideButton
                                    val openLoadBalanceGuideButton =
                                        ViewBindings.findChildViewById(view, R.id.openLoadBalanceGuideButton) as MaterialButton?
                                    if (openLoadBalanceGuideButton != null) {
                                        missingId = R.id.stopLoadBalanceButton
                                        val stopLoadBalanceButton =
                                            ViewBindings.findChildViewById(view, R.id.stopLoadBalanceButton) as MaterialButton?
                                        if (stopLoadBalanceButton != null) {
                                            // The cast throws ClassCastException before binding is
                                            // assigned if the layout's root is not a ScrollView.
                                            val root = view as ScrollView
                                            binding = FragmentLoadBalanceBinding(
                                                root,
                                                createGroupButton,
                                                loadBalanceEmptyText,
                                                loadBalanceGroupList,
                                                loadBalanceLegAText,
                                                loadBalanceLegBText,
                                                loadBalanceLivePanel,
                                                loadBalanceStatusText,
                                                openLoadBalanceGuideButton,
                                                stopLoadBalanceButton,
                                            )
                                            return root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the int id into its "package:type/name" form, so the message names
        // the view rather than a number.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Clearing binding before super drops the references to the destroyed views. renderGroups and
     * updateLivePanel then do nothing until the next onCreateView.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Rebuilds the whole list on every call. It swaps between the empty text and the list, removes
     * the old rows, then inflates and hand-binds one row per group, in list order. The listeners
     * capture the group and the active flag as of this call, so the list must be rendered again
     * after tunnel or balance state changes for them to stay current.
     */
    fun renderGroups() {
        val b = binding ?: return
        val container = b.loadBalanceGroupList as LinearLayout
        (b.loadBalanceEmptyText as TextView).visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        container.visibility = if (groups.isNotEmpty()) View.VISIBLE else View.GONE
        // Clearing first means repeated calls never duplicate rows.
        container.removeAllViews()
        for (group in groups) {
            // attachToRoot false gives the row the container's layout params but defers adding it
            // until every child lookup has succeeded.
            val view = layoutInflater.inflate(R.layout.item_load_balance_group, container, false)
            var missingId = R.id.editGroupButton
            val editGroupButton = ViewBindings.findChildViewById(view, R.id.editGroupButton) as MaterialButton?
            if (editGroupButton != null) {
                missingId = R.id.forgetGroupButton
                val forgetGroupButton = ViewBindings.findChildViewById(view, R.id.forgetGroupButton) as MaterialButton?
                if (forgetGroupButton != null) {
                    missingId = R.id.groupMenuButton
                    val groupMenuButton = ViewBindings.findChildViewById(view, R.id.groupMenuButton) as MaterialButton?
                    if (groupMenuButton != null) {
                        missingId = R.id.groupNameText
                        val groupNameText = ViewBindings.findChildViewById(view, R.id.groupNameText) as TextView?
                        if (groupNameText != null) {
                            missingId = R.id.groupProfilesText
                            val groupProfilesText = ViewBindings.findChildViewById(view, R.id.groupProfilesText) as TextView?
                            if (groupProfilesText != null) {
                                missingId = R.id.toggleGroupButton
                                val toggleGroupButton = ViewBindings.findChildViewById(view, R.id.toggleGroupButton) as MaterialButton?
                                if (toggleGroupButton != null) {
                                    val row = LoadBalanceItemBinding(
                                        view as LinearLayout,
                                        editGroupButton,
                                        forgetGroupButton,
                                        groupMenuButton,
                                        groupNameText,
                                        groupProfilesText,
                                        toggleGroupButton,
                                    )
                                    // A linear search by id. A profile deleted from profiles but
                                    // still referenced by the group shows the deleted-profile
                                    // label instead of failing.
                                    val leg1 = profiles.firstOrNull { it.id == group.primaryConfigId }?.name
                                        ?: getString(R.string.load_balance_profile_deleted)
                                    val leg2 = profiles.firstOrNull { it.id == group.secondaryConfigId }?.name
                                        ?: getString(R.string.load_balance_profile_deleted)
                                    val forget = row.forgetGroupButton as MaterialButton
                                    val edit = row.editGroupButton as MaterialButton
                                    val toggle = row.toggleGroupButton as MaterialButton
                                    row.groupNameText.text = group.name
                                    (row.groupProfilesText as TextView).text = "$leg1  +  $leg2\n" +
                                        getString(R.string.load_balance_mode_format, getString(strategyLabel(group.strategy)))
                                    // Example: activeConfigId "load-balance", status CONNECTED and
                                    // balanceState.groupId equal to this group's id makes this row
                                    // active and shows Stop. Every other group, under the same
                                    // state, shows Start.
                                    val active = tunnelState.activeConfigId == "load-balance" &&
                                        tunnelState.status != ConnectionState.DISCONNECTED &&
                                        balanceState.groupId == group.id
                                    toggle.setText(if (active) R.string.load_balance_stop else R.string.load_balance_start)
                                    // The listener receives active as computed now, so a click
                                    // chooses between stop and start from this render's state.
                                    toggle.setOnClickListener(LoadBalanceClickListener(this, group, active))
                                    // Edit and forget are disabled on the running group. Both use
                                    // LoadBalanceActionListener, told apart by kind 0 for edit and
                                    // 1 for forget.
                                    edit.isEnabled = !active
                                    edit.setOnClickListener(LoadBalanceActionListener(this, group, 0))
                                    forget.isEnabled = !active
                                    forget.setOnClickListener(LoadBalanceActionListener(this, group, 1))
                                    (row.groupMenuButton as MaterialButton).setOnClickListener(
                                        GroupShareMenuListener(this, row, group),
                                    )
                                    container.addView(row.root as LinearLayout)
                                    // Skips the throw below. Only a failed lookup falls out of the
                                    // nested ifs.
                                    continue
                                }
                            }
                        }
                    }
                }
            }
            // Throwing inside the loop stops the remaining groups; rows already added stay in the
            // container.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
    }

    /**
     * Hides the panel unless the load-balance tunnel is in a non-disconnected state. It then
     * writes the overall status, the strategy line if the running group is still in groups, and
     * one text block per leg.
     */
    fun updateLivePanel() {
        val b = binding ?: return
        val live = tunnelState.activeConfigId == "load-balance" &&
            tunnelState.status != ConnectionState.DISCONNECTED
        (b.loadBalanceLivePanel as LinearLayout).visibility = if (live) View.VISIBLE else View.GONE
        if (!live) return
        // CONNECTED wraps the balancer's own status. For example, DEGRADED fills the connected
        // format with the one-leg-down text. FAILED prefers tunnelState.lastError and falls back
        // to the generic failure text only when that is null.
        val status = when (tunnelState.status) {
            ConnectionState.DISCONNECTED -> getString(R.string.load_balance_off)
            ConnectionState.CONNECTING -> getString(R.string.load_balance_connecting)
            ConnectionState.CONNECTED -> getString(
                R.string.load_balance_connected_format,
                when (balanceState.status) {
                    LoadBalanceStatus.DISABLED -> getString(R.string.diagnostics_disabled)
                    LoadBalanceStatus.STARTING -> getString(R.string.diagnostics_starting)
                    LoadBalanceStatus.ACTIVE -> getString(R.string.load_balance_both_legs_healthy)
                    LoadBalanceStatus.DEGRADED -> getString(R.string.load_balance_one_leg_down)
                    LoadBalanceStatus.ERROR -> getString(R.string.status_failed)
                },
            )
            ConnectionState.RECONNECTING -> getString(R.string.load_balance_reconnecting)
            ConnectionState.FAILED -> tunnelState.lastError ?: getString(R.string.load_balance_failed)
            ConnectionState.DISCONNECTING -> getString(R.string.load_balance_disconnecting)
        }
        // If the running group has been removed from groups, mode is null and only the status line
        // is shown.
        val mode = groups.firstOrNull { it.id == balanceState.groupId }?.strategy
        b.loadBalanceStatusText.text = if (mode == null) status else "$status\n${getString(R.string.load_balance_mode_format, getString(strategyLabel(mode)))}"
        b.loadBalanceLegAText.text = describeStatus(balanceState.legA)
        (b.loadBalanceLegBText as TextView).text = describeStatus(balanceState.legB)
    }

    /**
     * Picks the wording for a lock option from the kinds of profile being exported. With both
     * kinds, the two strings are joined by " / ". With SSH only, sshRes is used. Otherwise
     * otherRes is used, including when both flags are false.
     */
    fun lockLabel(hasSsh: Boolean, hasNonSsh: Boolean, sshRes: Int, otherRes: Int): String {
        if (hasSsh && hasNonSsh) {
            return getString(sshRes) + " / " + getString(otherRes)
        }
        if (hasSsh) {
            return getString(sshRes)
        }
        return getString(otherRes)
    }

    /**
     * Example: label "Profile A" with a null config gives "Profile A: " followed by the
     * pick-a-profile text.
     */
    fun formatLegLabel(label: String, config: TunnelConfig?): String {
        val name = config?.name ?: getString(R.string.load_balance_pick_a_profile)
        return "$label: $name"
    }

    /**
     * Reads the strategy through the shared Ref. Calling it again after a new pick has been stored
     * in strategy.element refreshes both the button caption and the hint below it. The when is
     * exhaustive over the enum, so a new strategy must be given a hint here.
     */
    fun bindStrategy(description: TextView, button: MaterialButton, strategy: Ref.ObjectRef<LoadBalanceStrategy>) {
        button.text = getString(R.string.load_balance_mode_format, getString(strategyLabel(strategy.element)))
        val resId = when (strategy.element) {
            LoadBalanceStrategy.WEIGHTED -> R.string.lb_strategy_weighted_hint
            LoadBalanceStrategy.FASTEST -> R.string.lb_strategy_fastest_hint
            LoadBalanceStrategy.ROUND_ROBIN -> R.string.lb_strategy_round_robin_hint
            LoadBalanceStrategy.LEAST_CONNECTIONS -> R.string.lb_strategy_least_connections_hint
            LoadBalanceStrategy.FAILOVER -> R.string.lb_strategy_failover_hint
        }
        description.setText(resId)
    }

    /**
     * requireNotNull throws if onCreateView did not build the binding. Each button gets
     * MainActionClickListener with its own kind: 1 for create-group, 2 for the guide, 0 for
     * stop.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireNotNull(binding).createGroupButton as MaterialButton).setOnClickListener(MainActionClickListener(this, 1))
        (requireNotNull(binding).openLoadBalanceGuideButton as MaterialButton).setOnClickListener(MainActionClickListener(this, 2))
        (requireNotNull(binding).stopLoadBalanceButton as MaterialButton).setOnClickListener(MainActionClickListener(this, 0))
        // Launched in the view's lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed. StartupCoroutine receives this fragment.
        viewLifecycleOwner.lifecycleScope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT, StartupCoroutine(this, null, 4))
    }

    /**
     * Builds a five-line block: config name, leg status, latency, traffic share, and
     * upload/download totals. A null leg yields only the not-connected text, and a null latency
     * shows the measuring text. The share multiplies weight by 100 and truncates with toInt, so
     * weight 0.5 gives 50 and 0.999 gives 99.
     */
    fun describeStatus(leg: LoadBalanceLegState?): String {
        val state = leg ?: return getString(R.string.load_balance_not_connected_yet)
        val status = when (state.status) {
            LoadBalanceLegStatus.CONNECTING -> getString(R.string.status_connecting)
            LoadBalanceLegStatus.ACTIVE -> getString(R.string.diagnostics_active)
            LoadBalanceLegStatus.EXCLUDED -> getString(R.string.load_balance_excluded_unstable)
            LoadBalanceLegStatus.FAILED -> getString(R.string.status_reconnect)
        }
        val latency = state.latencyMillisEwma?.let {
            getString(R.string.load_balance_latency_ms_format, it.toInt())
        } ?: getString(R.string.load_balance_measuring)
        return buildString {
            append(state.configName).append('\n')
            append(getString(R.string.load_balance_status_format, status)).append('\n')
            append(getString(R.string.load_balance_latency_format, latency)).append('\n')
            append(getString(R.string.load_balance_traffic_share_format, (state.weight * 100).toInt())).append('\n')
            append(
                getString(
                    R.string.load_balance_upload_download_format,
                    formatBytes(state.uploadBytes),
                    formatBytes(state.downloadBytes),
                ),
            )
        }
    }

    /**
     * The application context is captured before the launch, so the coroutine does not hold the
     * fragment's own context. viewLifecycleOwner throws if no view exists, so this must be called
     * while the view is alive.
     */
    fun startExport(request: PendingFileExport) {
        val applicationContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            androidx.lifecycle.d0_2().storeAndToast(this@LoadBalanceFragment, request, applicationContext)
        }
    }

    /**
     * Builds the create/edit dialog in code. A new group defaults its legs to the first two
     * profiles. An existing group looks them up by id, and a leg stays null if its profile is
     * gone. The legs, name label and strategy sit in Refs shared with the pick listeners and
     * LoadBalanceDialogListener, which receives them for the positive button.
     */
    fun showGroupDialog(existing: LoadBalanceGroup?) {
        // Two legs need at least two profiles; with fewer, only a toast is shown.
        if (profiles.size < 2) {
            showToast(getString(R.string.load_balance_add_two_profiles_first))
            return
        }
        val primary = refOf(
            if (existing != null) profiles.firstOrNull { it.id == existing.primaryConfigId } else profiles.getOrNull(0),
        )
        val secondary = refOf(
            if (existing != null) profiles.firstOrNull { it.id == existing.secondaryConfigId } else profiles.getOrNull(1),
        )
        val context = requireContext()
        val padding = InputDialogHelper.dp(context, 24)
        val spacing = InputDialogHelper.dp(context, 8)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, spacing, padding, spacing)
        }
        val name = InputDialogHelper.createTextInput(
            context,
            getString(R.string.load_balance_group_name_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            existing?.name,
        )
        // Holds the pair name, such as "Alpha + Beta", or null while either leg is missing. Both
        // leg listeners receive this same Ref.
        val nameLabel = refOf(pairName(primary, secondary))
        val firstBtn = InputDialogHelper.createButton(context)
        val secondBtn = InputDialogHelper.createButton(context)
        val aLabel = getString(R.string.load_balance_profile_a)
        val bLabel = getString(R.string.load_balance_profile_b)
        firstBtn.text = formatLegLabel(aLabel, primary.element)
        // The two leg listeners get mirrored arguments: index 0 or 1, their own leg's Ref first
        // and the other leg's Ref last.
        firstBtn.setOnClickListener(PopupMenuClickListener(0, firstBtn, name, this, aLabel, primary, nameLabel, secondary))
        secondBtn.text = formatLegLabel(bLabel, secondary.element)
        secondBtn.setOnClickListener(PopupMenuClickListener(1, secondBtn, name, this, bLabel, secondary, nameLabel, primary))
        // A new group starts on WEIGHTED; an existing one keeps its strategy.
        val selectedStrategy = refOf(existing?.strategy ?: LoadBalanceStrategy.WEIGHTED)
        val strategyBtn = InputDialogHelper.createButton(context)
        val strategyDesc = TextView(requireContext()).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.muted))
            textSize = 12f
        }
        // Called once now so the button and hint are filled before the dialog opens.
        bindStrategy(strategyDesc, strategyBtn, selectedStrategy)
        strategyBtn.setOnClickListener(StrategyPickListener(this, strategyBtn, selectedStrategy, strategyDesc))
        // The input may be wrapped in a TextInputLayout somewhere above it; add that wrapper instead.
        var nameWrapper: View? = null
        var parent: ViewParent? = name.parent
        while (parent != null) {
            if (parent is TextInputLayout) {
                nameWrapper = parent
                break
            }
            parent = parent.parent
        }
        // Adding name itself while it already has a parent would throw, since a view may have only
        // one parent.
        content.addView(nameWrapper ?: name)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Each button gets its own params object with
        // the same top margin.
        val flBtnParams = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = spacing
        }
        content.addView(firstBtn, flBtnParams)
        val sBtnParams = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = spacing
        }
        content.addView(secondBtn, sBtnParams)
        val mBtnParams = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = spacing
        }
        content.addView(strategyBtn, mBtnParams)
        val descParams = LinearLayout.LayoutParams(-1, -2).apply {
            // Half the spacing keeps the hint visually attached to the strategy button.
            topMargin = spacing / 2
        }
        content.addView(strategyDesc, descParams)
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(if (existing == null) R.string.load_balance_create_group else R.string.load_balance_edit_group)
        builder.setView(content)
        builder.setPositiveButton(
            if (existing == null) R.string.action_create else R.string.action_save,
            LoadBalanceDialogListener(primary, secondary, this, name, existing, selectedStrategy),
        )
        // Cancel has no listener, so dismissing saves nothing.
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * Continues only when both profiles still exist and neither one is locked, carries field
     * locks, or is refused by ProfileExportPolicy. The dialog then collects field locks, an
     * optional expiry and protection flags. ExportDialogShowListener receives every control, the
     * ExportConfigCallback and the dialog itself.
     */
    fun showExportDialog(group: LoadBalanceGroup, asLink: Boolean) {
        val primary = profiles.firstOrNull { it.id == group.primaryConfigId }
        val secondary = profiles.firstOrNull { it.id == group.secondaryConfigId }
        if (primary == null || secondary == null) {
            showToast(getString(R.string.load_balance_profile_was_deleted))
            return
        }
        // primary is checked before secondary, so when both are protected the toast names only
        // primary.
        val locked = listOf(primary, secondary).firstOrNull { config ->
            config.locked || config.effectiveFieldLocks().isNotEmpty() ||
                !ProfileExportPolicy.getInstance().allowsExport(config)
        }
        if (locked != null) {
            showToast(getString(R.string.load_balance_export_protected_format, locked.name))
            return
        }

        val title = getString(if (asLink) R.string.load_balance_export_link_title else R.string.load_balance_export_file_title)
        val export = ExportConfigCallback(this, group, primary, secondary, asLink)

        val ctx = requireContext()
        // Sizes are converted from dp by hand. For example, 20 at density 2.0 becomes 40 px of
        // padding.
        val density = resources.displayMetrics.density

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (8 * density).toInt(), (20 * density).toInt(), (4 * density).toInt())
        }

        addCaption(ctx, container, density, getString(R.string.load_balance_export_applies_to_both_format, primary.name, secondary.name))
        addSectionHeader(container, ctx, density, R.string.config_locked_fields_section)
        val selectAll = addCheckbox(ctx, container, density, getString(R.string.config_lock_all_fields), false)
        // A set, so two SSH profiles give {SSH}. hasSsh is then true and hasNonSsh false,
        // TRANSPORT is left out, and every lockLabel returns the SSH wording.
        val types = setOf(primary.type, secondary.type)
        val hasSsh = types.contains(ConfigType.SSH)
        val hasNonSsh = types.any { it != ConfigType.SSH }
        // List order is the on-screen checkbox order. TRANSPORT appears only with a non-SSH leg,
        // and PROXY only with an SSH leg.
        val fields = buildList {
            add(ConfigLockField.PROFILE to getString(R.string.config_lock_profile_name))
            add(ConfigLockField.SERVER to getString(R.string.config_lock_server_host_port))
            add(
                ConfigLockField.CREDENTIALS to lockLabel(
                    hasSsh,
                    hasNonSsh,
                    R.string.config_lock_ssh_user_password,
                    R.string.config_lock_uuid_password,
                ),
            )
            if (hasNonSsh) {
                add(ConfigLockField.TRANSPORT to getString(R.string.config_lock_protocol_network_tls))
            }
            add(
                ConfigLockField.PAYLOAD to lockLabel(
                    hasSsh,
                    hasNonSsh,
                    R.string.config_lock_payload,
                    R.string.config_lock_path_service_name,
                ),
            )
            if (hasSsh) {
                add(ConfigLockField.PROXY to getString(R.string.config_lock_remote_proxy))
            }
            add(
                ConfigLockField.SNI to lockLabel(
                    hasSsh,
                    hasNonSsh,
                    R.string.config_lock_ssl_sni,
                    R.string.config_lock_sni_host_header,
                ),
            )
            add(ConfigLockField.NOTE to getString(R.string.config_lock_note))
        }
        // LinkedHashMap keeps insertion order, so iterating checkboxes follows the on-screen
        // order. Every field box starts unchecked.
        val checkboxes = fields.associateTo(LinkedHashMap()) { (field, label) -> field to addCheckbox(ctx, container, density, label, false) }

        addSectionHeader(container, ctx, density, R.string.config_validity_section)
        // Null means no expiry. Both expiry actions receive this Ref and the hint caption, and so
        // does ExportDialogShowListener.
        val validityUntil = Ref.ObjectRef<Long?>()
        val validityHint = addCaption(ctx, container, density, getString(R.string.config_no_expiry_hint))
        container.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each entry pairs a label with an action. Buttons get zero width and weight 1 so
                // they split the row evenly, and every button after the first gets an 8 dp start
                // margin.
                listOf<Pair<Int, () -> Any?>>(
                    R.string.config_set_date_time to
                        ExpiryPickerAction(ctx, validityUntil, this@LoadBalanceFragment, validityHint),
                    R.string.config_no_expiry to
                        HomeActionCallback(validityUntil, validityHint, this@LoadBalanceFragment, 1),
                ).forEachIndexed { index, (labelRes, action) ->
                    val button = LayoutInflater.from(ctx).inflate(R.layout.dialog_action_button, null, false) as MaterialButton
                    button.setText(labelRes)
                    // The action's return value is ignored; only the call matters.
                    button.setOnClickListener { action() }
                    addView(
                        button,
                        LinearLayout.LayoutParams(0, -2, 1f).apply {
                            if (index > 0) marginStart = (8 * density).toInt()
                        },
                    )
                }
            },
        )

        addSectionHeader(container, ctx, density, R.string.config_protection_section)
        // Checked and disabled, so the user can see this protection but cannot turn it off.
        addCheckbox(ctx, container, density, getString(R.string.config_official_app_only), true).isEnabled = false
        val rootCheckbox = addCheckbox(ctx, container, density, getString(R.string.config_block_rooted_devices), true)
        // If either profile already blocks rooted devices, the box stays checked and cannot be
        // cleared.
        if (primary.blockRoot || secondary.blockRoot) rootCheckbox.isEnabled = false

        val readOnlyCheckbox = addCheckbox(ctx, container, density, getString(R.string.config_prevent_re_export), false)
        val requirePasswordCheckbox = addCheckbox(ctx, container, density, getString(R.string.config_require_import_password), false)
        addCaption(ctx, container, density, getString(R.string.config_protection_summary))

        // Shared guard so the "all fields" box and the single field boxes don't keep re-triggering each other.
        val selectAllUpdating = Ref.BooleanRef()
        // The select-all listener gets the whole map, and every field box gets MasterCheckListener
        // with kind 0 and the select-all box, all sharing the same guard.
        selectAll.setOnCheckedChangeListener(SelectAllCheckListener(selectAllUpdating, checkboxes))
        checkboxes.values.forEach { box ->
            box.setOnCheckedChangeListener(MasterCheckListener(selectAllUpdating, selectAll, checkboxes, 0))
        }

        val builder = MaterialAlertDialogBuilder(ctx)
        builder.setTitle(title)
        builder.setView(ScrollView(ctx).apply { addView(container) })
        // A null listener makes Continue dismiss the dialog by default. The dialog itself is
        // passed to ExportDialogShowListener below.
        builder.setPositiveButton(R.string.action_continue, null)
        builder.setNegativeButton(android.R.string.cancel, null)
        // create() rather than show(), so the show listener is attached before the dialog first
        // appears.
        val dialog = builder.create()
        dialog.setOnShowListener(
            ExportDialogShowListener(
                ctx,
                readOnlyCheckbox,
                rootCheckbox,
                requirePasswordCheckbox,
                export,
                this,
                dialog,
                checkboxes,
                validityUntil,
            ),
        )
        dialog.show()
    }

    /**
     * requireContext throws if the fragment is not attached to a context.
     */
    fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Wraps a value in a mutable cell, so listener objects and the dialog callbacks can share it
     * and replace it later.
     */
    fun <T> refOf(value: T): Ref.ObjectRef<T> = Ref.ObjectRef<T>().also { it.element = value }

    companion object {

        // The Java helpers (ConfigListCollector, LoadBalanceMenuItemClickListener,
        // ConfigMenuItemClickListener) call these members as statics with the fragment first.
        @JvmStatic
        fun renderGroups(fragment: LoadBalanceFragment) = fragment.renderGroups()

        @JvmStatic
        fun updateLivePanel(fragment: LoadBalanceFragment) = fragment.updateLivePanel()

        @JvmStatic
        fun formatLegLabel(fragment: LoadBalanceFragment, label: String, config: TunnelConfig?): String =
            fragment.formatLegLabel(label, config)

        @JvmStatic
        fun bindStrategy(
            description: TextView,
            button: MaterialButton,
            fragment: LoadBalanceFragment,
            strategy: Ref.ObjectRef<LoadBalanceStrategy>,
        ) = fragment.bindStrategy(description, button, strategy)

        /**
         * Divides by 1024 until the value drops below 1024 or reaches GB. For example, 512 gives
         * "512 B", 1536 gives "1.5 KB", and 5 TiB stays in GB as "5120.0 GB". A negative count
         * never divides and prints in bytes.
         */
        fun formatBytes(bytes: Long): String {
            val units = arrayOf("B", "KB", "MB", "GB")
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            // Whole bytes print as the raw Long with no decimals. Locale.US keeps a dot as the
            // decimal separator whatever the device locale is.
            return if (unit == 0) "${bytes} ${units[0]}" else "%.1f %s".format(Locale.US, value, units[unit])
        }

        @JvmStatic
        fun strategyLabel(s: LoadBalanceStrategy): Int = when (s) {
            LoadBalanceStrategy.WEIGHTED -> R.string.lb_strategy_weighted
            LoadBalanceStrategy.FASTEST -> R.string.lb_strategy_fastest
            LoadBalanceStrategy.ROUND_ROBIN -> R.string.lb_strategy_round_robin
            LoadBalanceStrategy.LEAST_CONNECTIONS -> R.string.lb_strategy_least_connections
            LoadBalanceStrategy.FAILOVER -> R.string.lb_strategy_failover
        }

        /**
         * Appends to the end of layout, so call order sets screen order. The 48 dp minimum height
         * keeps each box easy to tap.
         */
        fun addCheckbox(context: Context, layout: LinearLayout, density: Float, label: String, checked: Boolean): CheckBox {
            val box = CheckBox(context)
            box.text = label
            box.isChecked = checked
            box.minHeight = (48 * density).toInt()
            layout.addView(box)
            return box
        }

        /**
         * A bold 15 sp title in the ink color, padded 10 dp above and 2 dp below, appended to the
         * end of layout.
         */
        fun addSectionHeader(layout: LinearLayout, context: Context, density: Float, titleRes: Int) {
            val header = TextView(context)
            header.setText(titleRes)
            header.setTextColor(ContextCompat.getColor(context, R.color.ink))
            header.textSize = 15f
            header.setTypeface(header.typeface, Typeface.BOLD)
            header.setPadding(0, (10 * density).toInt(), 0, (2 * density).toInt())
            layout.addView(header)
        }

        /**
         * Returned so the caller can change its text later; the expiry hint is updated that way
         * through the actions that receive it.
         */
        fun addCaption(context: Context, layout: LinearLayout, density: Float, text: String): TextView {
            val caption = TextView(context)
            caption.text = text
            caption.setTextColor(ContextCompat.getColor(context, R.color.muted))
            caption.textSize = 12f
            caption.setPadding(0, (2 * density).toInt(), 0, (4 * density).toInt())
            layout.addView(caption)
            return caption
        }

        @JvmStatic
        fun pairName(primary: Ref.ObjectRef<TunnelConfig?>, secondary: Ref.ObjectRef<TunnelConfig?>): String? {
            val first = primary.element
            if (first != null) {
                val second = secondary.element
                if (second != null) {
                    return "${first.name} + ${second.name}"
                }
            }
            return null
        }
    }
}
