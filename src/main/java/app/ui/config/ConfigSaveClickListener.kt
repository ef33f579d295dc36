package app.ui.config

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.tunnel.ConnectionParser
import app.tunnel.TunnelHelpers
import app.ui.binding2.SettingsFormBinding
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.braroro.app.R
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SlowDnsConfig
import com.braroro.app.data.model.SlowDnsRecordType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Save-button handler for the config form. A field listed in fieldLocks takes its value from the
 * existing injectConfig, sshConfig or tunnelConfig, not from the form input. recordTypeSelection
 * is an untyped holder. Its element is cast to SlowDnsRecordType only when SlowDNS is selected and
 * not locked.
 */
class ConfigSaveClickListener(
    val fieldLocks: ConfigFieldLocks,
    val injectConfig: InjectConfig?,
    val sshConfig: SshConfig?,
    val tunnelConfig: TunnelConfig?,
    val saveCallback: AlertDialog,
    val binding: SettingsFormBinding,
    val recordTypeSelection: Ref.ObjectRef<*>,
    val fragment: ConfigFragment,
    val slowDnsLocked: Boolean
) : View.OnClickListener {
    /**
     * Every check runs before anything is decided, so all failing fields show their errors at
     * once. Each check uses an elvis assignment on focusTarget, so only the first failing input in
     * check order receives focus.
     */
    override fun onClick(view: View) {
        val tokenLayout = binding.tokenLayout
        val userLayout = binding.userLayout
        val routeLayout = binding.routeLayout
        val dnsExtraLayout = binding.dnsExtraLayout
        val dnsLayout = binding.dnsLayout
        val proxyLayout = binding.proxyLayout
        val bypassLayout = binding.bypassLayout
        val mtuLayout = binding.mtuLayout
        // Clears errors left from an earlier click before checking again. Without this, a field
        // fixed since the last attempt would still show its old message.
        listOf(tokenLayout, userLayout, routeLayout, dnsExtraLayout, dnsLayout, proxyLayout, bypassLayout, mtuLayout).forEach { it.setError(null) }
        val name = if (fieldLocks.contains(ConfigLockField.PROFILE)) tunnelConfig?.name ?: "" else binding.tokenInput.getTrimmedText()
        val host = if (fieldLocks.contains(ConfigLockField.SERVER)) sshConfig?.host ?: "" else binding.userInput.getTrimmedText()
        // A locked server copies sshConfig's port, which is null when sshConfig is null. An
        // unlocked entry such as "80a" becomes null through toIntOrNull. Both cases then fail the
        // range check below.
        val port = if (fieldLocks.contains(ConfigLockField.SERVER)) sshConfig?.port else binding.routeInput.getTrimmedText().toIntOrNull()
        val username = if (fieldLocks.contains(ConfigLockField.CREDENTIALS)) sshConfig?.username ?: "" else binding.dnsExtraInput.getTrimmedText()
        val password = if (fieldLocks.contains(ConfigLockField.CREDENTIALS)) sshConfig?.password ?: "" else binding.dnsInput.getTrimmedText()
        var focusTarget: TextInputEditText? = null
        if (name.isBlank()) {
            tokenLayout.error = fragment.getString(R.string.config_name_required)
            focusTarget = focusTarget ?: binding.tokenInput
        }
        if (host.isBlank()) {
            userLayout.error = fragment.getString(R.string.config_ssh_host_required)
            focusTarget = focusTarget ?: binding.userInput
        }
        // Both ends are inclusive: 0 and 65536 are rejected, while 1 and 65535 pass.
        val validPort = port != null && IntRange(1, 65_535).contains(port)
        if (!validPort) {
            routeLayout.error = fragment.getString(R.string.config_port_range_required)
            focusTarget = focusTarget ?: binding.routeInput
        }
        if (username.isBlank()) {
            dnsExtraLayout.error = fragment.getString(R.string.config_username_required)
            focusTarget = focusTarget ?: binding.dnsExtraInput
        }
        if (password.isBlank()) {
            dnsLayout.error = fragment.getString(R.string.config_password_required)
            focusTarget = focusTarget ?: binding.dnsInput
        }
        // SNI applies only in SSL mode. In any other mode the value stays null and no SNI error
        // can be raised.
        val proxySniHost = if (binding.modeGroup.checkedButtonId != R.id.sshSslButton) {
            null
        } else if (fieldLocks.contains(ConfigLockField.SNI)) {
            injectConfig?.sni
        } else {
            // parseSni reports bad input by throwing. The exception's message becomes the field
            // error, or the generic invalid-SNI string when the message is null. On failure the
            // resulting host is null.
            val sniResult = runCatching {
                ConnectionParser.parseSni(binding.proxyInput.getTrimmedText())
            }
            sniResult.exceptionOrNull()?.let { error ->
                proxyLayout.error = error.message ?: fragment.getString(R.string.config_invalid_sni_host)
                focusTarget = focusTarget ?: binding.proxyInput
            }
            sniResult.getOrNull()
        }
        // Payload and proxy are used only when SlowDNS is not selected and the auto switch is on.
        // Otherwise proxyHost and proxyPort stay null and the payload is not required.
        val payloadSelected = !binding.isSshSlowDnsSelected() && binding.autoSwitch.isChecked
        // Unlike the other inputs, the payload is read with textOf and not trimmed, so leading and
        // trailing whitespace is kept in the saved payload.
        val payloadText = if (fieldLocks.contains(ConfigLockField.PAYLOAD)) injectConfig?.payload ?: "" else binding.mtuInput.textOf()
        var proxyHost: String? = null
        var proxyPort: Int? = null
        if (payloadSelected) {
            if (payloadText.isBlank()) {
                mtuLayout.error = fragment.getString(R.string.config_payload_required)
                focusTarget = focusTarget ?: binding.mtuInput
            }
            if (fieldLocks.contains(ConfigLockField.PROXY)) {
                proxyHost = injectConfig?.proxyHost
                proxyPort = injectConfig?.proxyPort
            } else {
                val proxyResult = runCatching {
                    // The first argument is a default port handed to the parser: 443 in SSL mode,
                    // 80 otherwise. Whether it is used when the input has no port depends on
                    // ConnectionParser.
                    ConnectionParser.parseProxy(
                        if (binding.modeGroup.checkedButtonId == R.id.sshSslButton) 443 else 80,
                        binding.bypassInput.getTrimmedText()
                    )
                }
                proxyResult.getOrNull()?.let { endpoint ->
                    proxyHost = endpoint.host
                    proxyPort = endpoint.port
                }
                proxyResult.exceptionOrNull()?.let { error ->
                    bypassLayout.error = error.message ?: fragment.getString(R.string.config_invalid_proxy_host)
                    focusTarget = focusTarget ?: binding.bypassInput
                }
            }
        }
        // The three SlowDNS layouts are cleared here, apart from the list cleared at the start,
        // before the SlowDNS checks below may set them again.
        var slowDns: SlowDnsConfig? = null
        binding.portLayout.error = null
        binding.nameLayout.error = null
        binding.hostLayout.error = null
        if (binding.isSshSlowDnsSelected()) {
            // When locked, the saved tunnelConfig's SlowDNS settings are reused and may be null,
            // which is reported as invalid below. When unlocked, each of the three inputs is
            // trimmed and has its control characters stripped.
            slowDns = if (slowDnsLocked) {
                tunnelConfig?.slowDns
            } else {
                SlowDnsConfig(
                    resolver = TunnelHelpers.stripControlChars(binding.portInput.getTrimmedText()),
                    nameserver = TunnelHelpers.stripControlChars(binding.nameInput.getTrimmedText()),
                    publicKey = TunnelHelpers.stripControlChars(binding.hostInput.getTrimmedText()),
                    recordType = recordTypeSelection.element as SlowDnsRecordType
                )
            }
        }
        // Unlocked SlowDNS values get one error per bad field. For locked values, which cannot be
        // edited, any failure is shown as a single general message on the nameserver layout. The
        // public-key message receives the current key length as a format argument.
        if (binding.isSshSlowDnsSelected()) {
            if (slowDns == null) {
                binding.nameLayout.error = fragment.getString(R.string.slowdns_invalid_settings)
                focusTarget = focusTarget ?: binding.nameInput
            } else if (!slowDnsLocked) {
                if (!TunnelHelpers.isValidSlowDnsResolver(slowDns.resolver)) {
                    binding.portLayout.error = fragment.getString(R.string.slowdns_invalid_resolver)
                    focusTarget = focusTarget ?: binding.portInput
                }
                if (!TunnelHelpers.isValidDomain(slowDns.nameserver)) {
                    binding.nameLayout.error = fragment.getString(R.string.slowdns_invalid_nameserver)
                    focusTarget = focusTarget ?: binding.nameInput
                }
                if (!TunnelHelpers.isValidSlowDnsPublicKey(slowDns.publicKey)) {
                    binding.hostLayout.error = fragment.getString(R.string.slowdns_invalid_public_key_format, slowDns.publicKey.length)
                    focusTarget = focusTarget ?: binding.hostInput
                }
            } else {
                // The collected strings are only checked for emptiness. The text the user sees is
                // the general settings error, not these messages.
                val slowDnsErrors = buildList {
                    if (!TunnelHelpers.isValidSlowDnsResolver(slowDns.resolver)) add("Invalid SlowDNS resolver.")
                    if (!TunnelHelpers.isValidDomain(slowDns.nameserver)) add("Invalid SlowDNS nameserver domain.")
                    if (!TunnelHelpers.isValidSlowDnsPublicKey(slowDns.publicKey)) add("SlowDNS public key must contain 64 hexadecimal characters.")
                }
                if (slowDnsErrors.isNotEmpty()) {
                    binding.nameLayout.error = fragment.getString(R.string.slowdns_invalid_settings)
                    focusTarget = focusTarget ?: binding.nameInput
                }
            }
        }
        // Copying the var into a val lets the null check smart-cast. Any error stops the save
        // here, after the focus request is posted to the scroll view and a toast is shown.
        val target = focusTarget
        if (target != null) {
            binding.advancedScroll.post(FocusRequester(target, 1))
            fragment.showToast(fragment.getString(R.string.config_toast_check_fields))
            return
        }
        // Reaching this point means port passed the range check, so requireNotNull cannot throw.
        // An existing config is copied, so fields not listed here keep their values. A new config
        // starts as SSH with the entered name. Unless locked, the note is trimmed and stored as
        // null when blank.
        val finalConfig = (tunnelConfig ?: TunnelConfig(
            type = ConfigType.SSH,
            name = name
        )).copy(
            type = ConfigType.SSH,
            name = name,
            expiredAt = tunnelConfig?.expiredAt,
            message = if (fieldLocks.contains(ConfigLockField.NOTE)) tunnelConfig?.message else binding.passInput.textOf().let { message ->
                message.trim().takeIf { sequence -> !sequence.isBlank() }
            },
            ssh = SshConfig(host, requireNotNull(port), username, password),
            inject = when {
                // Branch order decides the mode: SlowDNS beats SSL mode, and SSL mode beats a
                // plain payload. When none applies, inject is null. xray is cleared in every case.
                binding.isSshSlowDnsSelected() -> InjectConfig(
                    mode = InjectMode.SLOWDNS
                )

                // In SSL mode the payload is kept only when payload is selected. wildcardHost is
                // carried over from the previous inject config.
                binding.modeGroup.checkedButtonId == R.id.sshSslButton -> InjectConfig(
                    mode = InjectMode.PROXY_SNI,
                    payload = if (payloadSelected) payloadText else null,
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    sni = proxySniHost,
                    wildcardHost = injectConfig?.wildcardHost
                )

                payloadSelected -> InjectConfig(
                    mode = InjectMode.PROXY,
                    payload = payloadText,
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    wildcardHost = injectConfig?.wildcardHost
                )

                else -> null
            },
            xray = null,
            slowDns = slowDns
        )
        // saveConfig runs in the view's lifecycle scope, so it is cancelled if the view is
        // destroyed. The dismiss action runs only through the callback given to saveConfig.
        val onSaved = DismissAction(saveCallback, 1)
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.saveConfig(finalConfig) { onSaved.invoke() }
        }
    }
}
