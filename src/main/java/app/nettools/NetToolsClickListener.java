/*
 * Routes clicks to NetToolsFragment by the action code fixed at construction. Action 0 redraws the
 * network details. Action 1 validates fragment.selectedConfig, derives a NetworkProbeTarget from
 * its type and inject settings, and passes it to runEndpointTest with the binding's titleText
 * view. Any other code builds a target from the manual host and port inputs and reports in
 * hintText. Validation errors, an incomplete endpoint or a non-numeric port are shown in red
 * through showResult, and no test is started.
 */
package app.nettools;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import com.braroro.app.R;
import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.InjectConfig;
import com.braroro.app.data.model.InjectMode;
import com.braroro.app.data.model.SlowDnsConfig;
import com.braroro.app.data.model.SshConfig;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.tunnel.ValidationResult;
import app.tunnel.ConfigValidator;
import app.tunnel.SocksTunnelClient;
import app.tunnel.NetworkProbeTarget;

import app.diagnostics.AppUtilsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler for the network tools buttons: 0 refreshes the details, 1 tests the selected
 * config's endpoint, anything else tests the manually entered host and port.
 */
public final class NetToolsClickListener implements View.OnClickListener {
    /**
     * Set by NetToolsFragment.onViewCreated: 0 goes on confirmButton, 1 on cancelButton and 2 on
     * deleteButton.
     */
    public final int action;
    public final NetToolsFragment fragment;

    public NetToolsClickListener(NetToolsFragment netToolsFragment, int i) {
        this.action = i;
        this.fragment = netToolsFragment;
    }

    @Override
    public final void onClick(View view) {
        NetworkProbeTarget networkProbeTarget = null;
        boolean payloadBlank;
        String host;
        int i = this.action;
        Integer num = null;
        final NetToolsFragment netToolsFragment = this.fragment;
        switch (i) {
            case 0:
                netToolsFragment.refreshNetworkDetails();
                return;
            case 1:
                // With no selected config, action 1 does nothing.
                TunnelConfig tunnelConfig = netToolsFragment.selectedConfig;
                if (tunnelConfig != null) {
                    // An invalid config shows all its validation errors, joined by newlines, in
                    // the failure format and is never probed.
                    ValidationResult validate = ConfigValidator.INSTANCE.validate(tunnelConfig);
                    if (!validate.valid) {
                        TextView textView = netToolsFragment.getBinding().titleText;
                        String k = netToolsFragment.getString(R.string.nettools_config_validation_failed_format, CollectionsKt.joinToString(validate.errors, "\n", "", "", -1, "...", null));
                        Intrinsics.checkNotNullExpressionValue(k, "getString(...)");
                        netToolsFragment.showResult(textView, k, Boolean.FALSE);
                    } else {
                        // Each branch leaves networkProbeTarget null when the config lacks the
                        // section it needs, and this is reported below as an incomplete endpoint.
                        switch (tunnelConfig.getType()) {
                            case SSH:
                                SshConfig ssh = tunnelConfig.getSsh();
                                if (ssh == null) {
                                    networkProbeTarget = null;
                                    break;
                                } else {
                                    InjectConfig inject = tunnelConfig.getInject();
                                    // SlowDNS injection on an SSH config probes the server
                                    // resolved from the slowDns section; without that section, the
                                    // target stays null.
                                    if ((inject != null ? inject.getMode() : null) == InjectMode.SLOWDNS) {
                                        SlowDnsConfig slowDns = tunnelConfig.getSlowDns();
                                        SlowDnsConfig slowDnsConfig = null;
                                        if (slowDns != null && tunnelConfig.getType() == ConfigType.SSH) {
                                            InjectConfig currentInject = tunnelConfig.getInject();
                                            if ((currentInject != null ? currentInject.getMode() : null) == InjectMode.SLOWDNS) {
                                                slowDnsConfig = slowDns;
                                            }
                                        }
                                        if (slowDnsConfig != null) {
                                            networkProbeTarget = SocksTunnelClient.resolveSlowDnsServer(slowDnsConfig);
                                            break;
                                        } else {
                                            break;
                                        }
                                    } else {
                                        // A null inject, or a payload that is null or only
                                        // whitespace, counts as blank.
                                        if (inject != null) {
                                            String payload = inject.getPayload();
                                            payloadBlank = payload == null || StringsKt.isBlank(payload);
                                        } else {
                                            payloadBlank = true;
                                        }
                                        // The first-hop proxy is used in PROXY mode, or in PROXY_SNI mode with a payload.
                                        boolean useProxy = (inject != null ? inject.getMode() : null) == InjectMode.PROXY || ((inject != null ? inject.getMode() : null) == InjectMode.PROXY_SNI && !payloadBlank);
                                        // host keeps the proxy host only when it is set, non-blank
                                        // and useProxy holds; otherwise it is null and the SSH
                                        // server itself is probed.
                                        if (inject == null || (host = inject.getProxyHost()) == null || !useProxy || StringsKt.isBlank(host)) {
                                            host = null;
                                        }
                                        String str2 = host == null ? ssh.getHost() : host;
                                        int port = ssh.getPort();
                                        // The proxy port overrides the SSH port only when a proxy
                                        // host was chosen, because num stays null otherwise.
                                        // Example: SSH port 22 in PROXY mode with a proxy host and
                                        // proxy port 8080 probes the proxy on 8080 as SSH
                                        // first-hop proxy. With a blank proxy host it probes the
                                        // SSH host on 22. A proxy host without a proxy port is
                                        // probed on 22.
                                        if (inject != null) {
                                            Integer proxyPort = inject.getProxyPort();
                                            if (proxyPort != null) {
                                                if (host != null) {
                                                    num = proxyPort;
                                                }
                                                if (num != null) {
                                                    port = num;
                                                }
                                            }
                                        }
                                        networkProbeTarget = new NetworkProbeTarget(str2, port, host == null ? "SSH server" : "SSH first-hop proxy");
                                        break;
                                    }
                                }
                            // For VMESS, VLESS and TROJAN, a slowDns section takes priority over
                            // the xray endpoint whatever the inject mode. Otherwise the xray host
                            // and port are probed with a label such as VLESS server, and a missing
                            // xray section leaves the target null.
                            case VMESS:
                            case VLESS:
                            case TROJAN:
                                SlowDnsConfig slowDns2 = tunnelConfig.getSlowDns();
                                SlowDnsConfig slowDnsConfig2 = null;
                                if (slowDns2 != null && tunnelConfig.getType() != ConfigType.SSH) {
                                    slowDnsConfig2 = slowDns2;
                                }
                                if (slowDnsConfig2 != null) {
                                    networkProbeTarget = SocksTunnelClient.resolveSlowDnsServer(slowDnsConfig2);
                                    break;
                                } else {
                                    XrayConfig xray = tunnelConfig.getXray();
                                    networkProbeTarget = (xray != null ? new NetworkProbeTarget(xray.getHost(), xray.getPort(), AppUtilsKt.concatStrings(tunnelConfig.getType().name(), " server")) : null);
                                    break;
                                }
                            // Any other type ends the click with NoWhenBranchMatchedException.
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                        if (networkProbeTarget == null) {
                            TextView textView2 = netToolsFragment.getBinding().titleText;
                            String k2 = netToolsFragment.getString(R.string.nettools_config_endpoint_incomplete);
                            Intrinsics.checkNotNullExpressionValue(k2, "getString(...)");
                            netToolsFragment.showResult(textView2, k2, Boolean.FALSE);
                        } else {
                            netToolsFragment.runEndpointTest(networkProbeTarget, netToolsFragment.getBinding().titleText);
                        }
                    }
                }
                return;
            default:
                // Manual test: null host text becomes the empty string and is passed untrimmed,
                // while the port text is trimmed.
                Editable text = netToolsFragment.getBinding().nameInput.getText();
                String obj = text != null ? text.toString() : null;
                if (obj == null) {
                    obj = "";
                }
                Editable text2 = netToolsFragment.getBinding().valueInput.getText();
                String portText = text2 != null ? text2.toString() : null;
                String obj2 = StringsKt.trim((CharSequence) (portText != null ? portText : "")).toString();
                if (!StringsKt.isBlank(obj2)) {
                    num = StringsKt.toIntOrNull(obj2);
                }
                // A blank port is allowed and passes a null port. Otherwise the text must parse as
                // an Int: " 443 " becomes 443, while "abc" or a value beyond Int range fails
                // toIntOrNull and shows the port error in red.
                if (StringsKt.isBlank(obj2) || num != null) {
                    String k3 = netToolsFragment.getString(R.string.nettools_manual_host_label);
                    Intrinsics.checkNotNullExpressionValue(k3, "getString(...)");
                    NetworkProbeTarget networkProbeTarget2 = new NetworkProbeTarget(obj, num, k3);
                    TextView textView3 = netToolsFragment.getBinding().hintText;
                    Intrinsics.checkNotNullExpressionValue(textView3, "manualTestResultText");
                    netToolsFragment.runEndpointTest(networkProbeTarget2, textView3);
                    return;
                }
                TextView textView4 = netToolsFragment.getBinding().hintText;
                Intrinsics.checkNotNullExpressionValue(textView4, "manualTestResultText");
                String k4 = netToolsFragment.getString(R.string.nettools_port_must_be_number);
                Intrinsics.checkNotNullExpressionValue(k4, "getString(...)");
                netToolsFragment.showResult(textView4, k4, Boolean.FALSE);
                return;
        }
    }
}
