/*
 * Handles a click in the Xray import dialog. The pasted text is parsed by
 * ConfigFragment.parseConfigInput. A failure, or a result without an Xray part, becomes an error
 * on the input layout and leaves the dialog open. A valid Xray config is copied field by field
 * into the profile form. Once the fields, dropdowns and optional SlowDNS values are filled, the
 * form visibility is recomputed, the dialog is dismissed and a toast confirms.
 */
package app.ui.config;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;

import java.util.ArrayList;
import java.util.List;

import app.tunnel.LogMessages;
import app.ui.binding2.ConfigEditState;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.ProfileFormBinding;

public final class XrayFormListener implements View.OnClickListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final InputPairBinding inputHolder;
    public final ConfigFieldLocks locks;
    public final ConfigFragment owner;
    public final kotlin.jvm.internal.Ref.ObjectRef alpnRef;
    public final kotlin.jvm.internal.Ref.ObjectRef fingerprintRef;
    public final kotlin.jvm.internal.Ref.ObjectRef flowRef;
    public final ProfileFormBinding formBinding;
    public final List networkOptions;
    public final ArrayList resolvers;
    public final ConfigEditState slowDnsForm;
    public final boolean slowDnsHidden;
    public final kotlin.jvm.internal.Ref.ObjectRef slowDnsRef;
    public final List securityOptions;

    public XrayFormListener(ConfigFieldLocks locks, androidx.appcompat.app.AlertDialog dialog, ArrayList resolvers, List networkOptions, List securityOptions, InputPairBinding inputHolder, ProfileFormBinding formBinding, ConfigEditState slowDnsForm, kotlin.jvm.internal.Ref.ObjectRef alpnRef, kotlin.jvm.internal.Ref.ObjectRef flowRef, kotlin.jvm.internal.Ref.ObjectRef fingerprintRef, kotlin.jvm.internal.Ref.ObjectRef slowDnsRef, ConfigFragment owner, boolean slowDnsHidden) {
        this.dialog = dialog;
        this.resolvers = resolvers;
        this.inputHolder = inputHolder;
        this.owner = owner;
        this.formBinding = formBinding;
        this.slowDnsHidden = slowDnsHidden;
        this.networkOptions = networkOptions;
        this.securityOptions = securityOptions;
        this.alpnRef = alpnRef;
        this.flowRef = flowRef;
        this.fingerprintRef = fingerprintRef;
        this.slowDnsForm = slowDnsForm;
        this.slowDnsRef = slowDnsRef;
        this.locks = locks;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        String name;
        // Clears the last error first, so that a successful retry does not leave the old message
        // showing.
        this.inputHolder.inputLayout.setError(null);
        Object obj;
        // Parsing errors of any kind, unchecked ones included, are turned into a failure result so
        // that one branch below handles them.
        try {
            obj = ConfigFragment.parseConfigInput(this.owner, ConfigFragment.readText(this.inputHolder.input));
        } catch (Throwable e) {
            obj = app.ui.binding.ResultUtils.createFailure(e);
        }
        Throwable failure = app.ui.binding.ResultUtils.exceptionOrNull(obj);
        if (failure != null) {
            String message = failure.getMessage();
            // A message from the parser is passed through LogMessages.translate. A failure without
            // a message falls back to a generic import-failed string, and the dialog stays open
            // either way.
            if (message != null) {
                name = LogMessages.translate(this.owner.requireContext(), message);
            } else {
                ConfigFragment configFragment = this.owner;
                name = configFragment.getString(R.string.config_toast_xray_import_failed);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            }
            this.inputHolder.inputLayout.setError(name);
            return;
        }
        TunnelConfig tunnelConfig = (TunnelConfig) obj;
        XrayConfig xray = tunnelConfig.getXray();
        // Text that parses as a config but carries no Xray part is rejected in the same way.
        if (xray == null) {
            String notXray = this.owner.getString(R.string.config_input_not_xray);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(notXray, "getString(...)");
            this.inputHolder.inputLayout.setError(notXray);
            return;
        }
        // The form's view names do not follow what is written into them. The name goes to
        // dnsInput, the host to secretInput, the port to obfsKeyInput, the UUID to
        // fingerprintInput and the password to pskInput, and the mapping continues that way below.
        this.formBinding.dnsInput.setText(tunnelConfig.getName());
        MaterialButtonToggleGroup materialButtonToggleGroup = this.formBinding.groupToggle;
        int buttonId;
        // Each protocol selects its own toggle button. A protocol not listed here throws
        // NoWhenBranchMatchedException after the name is filled in but before any other field is
        // written.
        switch (xray.getProtocol()) {
            case VLESS:
                buttonId = R.id.xrayVlessButton;
                break;
            case VMESS:
                buttonId = R.id.xrayVmessButton;
                break;
            case TROJAN:
                buttonId = R.id.xrayTrojanButton;
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        materialButtonToggleGroup.check(buttonId);
        this.formBinding.secretInput.setText(xray.getHost());
        // The numeric port is written as decimal text, so 443 becomes "443".
        this.formBinding.obfsKeyInput.setText(String.valueOf(xray.getPort()));
        TextView textView = this.formBinding.fingerprintInput;
        String uuid = xray.getUuid();
        // Missing optional values become empty strings, so text left over from an earlier input is
        // overwritten rather than kept.
        if (uuid == null) {
            uuid = "";
        }
        textView.setText(uuid);
        TextView textView2 = this.formBinding.pskInput;
        String password = xray.getPassword();
        if (password == null) {
            password = "";
        }
        textView2.setText(password);
        // Network and security are picked from their option lists by helpers instead of being
        // typed into text fields.
        ConfigFragment.selectNetworkItem(this.formBinding, this.networkOptions, xray.getNetwork());
        TextView textView3 = this.formBinding.portInput;
        String mode = xray.getMode();
        if (mode == null) {
            mode = "";
        }
        textView3.setText(mode);
        ConfigFragment.selectSecurityItem(this.formBinding, this.securityOptions, xray.getSecurity());
        TextView textView4 = this.formBinding.obfsInput;
        String path = xray.getPath();
        if (path == null) {
            path = "";
        }
        textView4.setText(path);
        TextView textView5 = this.formBinding.keyInput;
        String hostHeader = xray.getHostHeader();
        if (hostHeader == null) {
            hostHeader = "";
        }
        textView5.setText(hostHeader);
        TextView textView6 = this.formBinding.pathInput;
        String serviceName = xray.getServiceName();
        if (serviceName == null) {
            serviceName = "";
        }
        textView6.setText(serviceName);
        TextView textView7 = this.formBinding.sniInput;
        String sni = xray.getSni();
        if (sni == null) {
            sni = "";
        }
        textView7.setText(sni);
        TextView textView8 = this.formBinding.extraInput;
        String realityPublicKey = xray.getRealityPublicKey();
        if (realityPublicKey == null) {
            realityPublicKey = "";
        }
        textView8.setText(realityPublicKey);
        TextView textView9 = this.formBinding.hostHeaderInput;
        String shortId = xray.getShortId();
        if (shortId == null) {
            shortId = "";
        }
        textView9.setText(shortId);
        TextView textView10 = this.formBinding.alpnInput;
        String spiderX = xray.getSpiderX();
        if (spiderX == null) {
            // Unlike the other fields, a missing spiderX defaults to "/" rather than to an empty
            // string.
            spiderX = "/";
        }
        textView10.setText(spiderX);
        this.formBinding.tlsSwitch.setChecked(xray.getAllowInsecure());
        // The ALPN, flow and fingerprint dropdown helpers each receive their own shared Ref
        // together with the form.
        ConfigFragment.setupAlpnDropdown(this.alpnRef, this.formBinding, this.owner, xray.getAlpn());
        ConfigFragment.setupFlowDropdown(this.flowRef, this.formBinding, this.owner, xray.getFlow());
        ConfigFragment.setupFingerprintDropdown(this.fingerprintRef, this.formBinding, this.owner, xray.getFingerprint());
        TextView textView11 = this.formBinding.ipInput;
        String message2 = tunnelConfig.getMessage();
        if (message2 == null) {
            // When the config has no message, a built-in HTML page is written as the default
            // message.
            message2 = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n  <meta charset=\"UTF-8\">\n  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n  <title>1FTunnel</title>\n  <style>\n    body {\n      margin: 0;\n      min-height: 100vh;\n      display: flex;\n      justify-content: center;\n      align-items: center;\n    }\n\n    h3 {\n      margin: 0;\n      background: linear-gradient(\n        90deg,\n        #00ff66,\n        #00ffff,\n        #a855f7,\n        #00ffff,\n        #00ff66\n      );\n      background-size: 300% 100%;\n      -webkit-background-clip: text;\n      background-clip: text;\n      color: transparent;\n      animation: colorMove 3s ease-in-out infinite alternate;\n    }\n\n    @keyframes colorMove {\n      0% {\n        background-position: 0% 50%;\n      }\n\n      100% {\n        background-position: 100% 50%;\n      }\n    }\n  </style>\n</head>\n<body>\n  <h3>Config by 1FTunnel</h3>\n</body>\n</html>";
        }
        textView11.setText(message2);
        // SlowDNS fields are bound only when that section is shown; otherwise they keep their
        // current state.
        if (!this.slowDnsHidden) {
            ConfigFragment.bindSlowDnsFields(this.slowDnsRef, this.slowDnsForm, this.resolvers, tunnelConfig.getSlowDns());
        }
        // Visibility is recomputed after every field is set, so it reflects the new protocol,
        // network and security choices.
        ConfigFragment.updateXrayVisibility(this.formBinding, this.slowDnsForm, this.networkOptions, this.owner, this.securityOptions, this.locks);
        // The dialog is dismissed only on this success path.
        this.dialog.dismiss();
        String filled = this.owner.getString(R.string.config_toast_xray_form_filled);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(filled, "getString(...)");
        this.owner.showToast(filled);
    }
}
