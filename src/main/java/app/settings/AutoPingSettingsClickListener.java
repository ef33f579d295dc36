/*
 * Handles the settings screen's buttons, with kind choosing the action: add an auto-ping target
 * through a text dialog, remove the selected target, validate and save the settings, run a
 * fragment action block, open the battery optimization settings, or show a confirmation dialog for
 * clearing SSH trust. It reads and changes the fragment's shared pingTargets list and its view
 * binding, the same state that SettingsBinder fills from stored settings. Saving checks each field
 * and marks each invalid one with an error. Only when none has failed does it build an AppSettings
 * and pass it to the fragment through observeState.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.AppLanguage;
import com.braroro.app.data.model.AppSettings;
import com.braroro.app.data.model.AutoPingMethod;
import com.braroro.app.data.model.ThemeMode;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.pickers.InputDialogHelper;
import app.session.DialogClickListener;
import app.tunnel.TunnelHelpers;
import app.ui.binding.ResultUtils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoPingSettingsClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick: 0 adds a target, 1 removes one, 2 saves, 3 runs the action
     * block, 4 opens the battery settings, and any other value shows the SSH trust confirmation.
     */
    public final int kind;
    public final SettingsFragment fragment;

    public AutoPingSettingsClickListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The list is capped at 10 targets. At 10 or more, a toast states the limit and no
                // dialog is built.
                if (this.fragment.pingTargets.size() >= 10) {
                    String string = this.fragment.getString(R.string.settings_auto_ping_target_limit_format, 10);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    this.fragment.showToast(string);
                } else {
                    Context context = this.fragment.requireContext();
                    String label = this.fragment.getString(R.string.settings_auto_ping_target_label);
                    Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                    TextInputEditText editText = InputDialogHelper.createTextInput(context, label, 17, null,
                            this.fragment.getString(R.string.settings_auto_ping_add_target_hint));
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.fragment.requireContext());
                    dialogBuilder.setTitle(R.string.settings_auto_ping_add_target_title);
                    LinearLayout container = InputDialogHelper.wrapInput(this.fragment.requireContext(), editText);
                    dialogBuilder.setView(container);
                    // The positive listener is null here because AddTargetDialogShowListener
                    // attaches the real handler once the dialog shows.
                    dialogBuilder.setPositiveButton(R.string.action_save, null);
                    dialogBuilder.setNegativeButton(R.string.action_cancel, null);
                    AlertDialog dialog = dialogBuilder.create();
                    // The show listener is attached before focusInput receives the dialog. It
                    // holds the same dialog and field, so the save handler can read the typed text
                    // and act on the dialog.
                    dialog.setOnShowListener(new AddTargetDialogShowListener(dialog, editText, this.fragment));
                    InputDialogHelper.focusInput(dialog, editText);
                }
                break;
            case 1: {
                FragmentSettingsBinding binding = this.fragment.getBinding();
                ArrayList arrayList = this.fragment.pingTargets;
                // Spinner position 0 is not a target, so position p maps to list index p - 1.
                // Position 0 gives -1, and the bounds check then turns the click into a no-op, as
                // it also does for an out-of-range position.
                int index = ((Spinner) binding.contentGroup).getSelectedItemPosition() - 1;
                if (index >= 0 && index < arrayList.size()) {
                    arrayList.remove(index);
                    // After removal the spinner is rebuilt from the shorter list, with an empty
                    // string passed as the selection argument.
                    this.fragment.updatePingTargetSpinner("");
                }
                break;
            }
            case 2: {
                ArrayList arrayList = this.fragment.pingTargets;
                Editable primaryText = ((EditText) this.fragment.getBinding().labelText).getText();
                String primaryInput = primaryText != null ? StringsKt.trim((CharSequence) primaryText.toString()).toString() : null;
                if (primaryInput == null) {
                    primaryInput = "";
                }
                String primaryDns = StringsKt.isBlank(primaryInput) ? "1.1.1.1" : primaryInput;
                Editable secondaryText = ((EditText) this.fragment.getBinding().footerView).getText();
                String secondaryInput = secondaryText != null ? StringsKt.trim((CharSequence) secondaryText.toString()).toString() : null;
                if (secondaryInput == null) {
                    secondaryInput = "";
                }
                String secondaryDns = StringsKt.isBlank(secondaryInput) ? "8.8.8.8" : secondaryInput;
                Editable hostText = ((EditText) this.fragment.getBinding().topDividerView).getText();
                String hostInput = hostText != null ? StringsKt.trim((CharSequence) hostText.toString()).toString() : null;
                if (hostInput == null) {
                    hostInput = "";
                }
                String udpGatewayHost = StringsKt.isBlank(hostInput) ? "localhost" : hostInput;
                Editable portsText = ((EditText) this.fragment.getBinding().bottomDividerView).getText();
                String portsInput = portsText != null ? StringsKt.trim((CharSequence) portsText.toString()).toString() : null;
                if (portsInput == null) {
                    portsInput = "";
                }
                String udpGatewayPorts = StringsKt.isBlank(portsInput) ? "7300-7200" : portsInput;
                // Failures clear valid instead of returning early, so each failing field gets its
                // own error from a single click.
                boolean valid = true;
                // The DNS addresses and the gateway host are checked only while their switch is
                // on. When it is off, the present text or default is saved without checking.
                if (((SwitchMaterial) this.fragment.getBinding().okButton).isChecked() && !TunnelHelpers.isValidIpAddress(primaryDns)) {
                    ((EditText) this.fragment.getBinding().labelText).setError(this.fragment.getString(R.string.settings_dns_invalid));
                    valid = false;
                }
                if (((SwitchMaterial) this.fragment.getBinding().okButton).isChecked() && !TunnelHelpers.isValidIpAddress(secondaryDns)) {
                    ((EditText) this.fragment.getBinding().footerView).setError(this.fragment.getString(R.string.settings_dns_invalid));
                    valid = false;
                }
                if (((SwitchMaterial) this.fragment.getBinding().panelView).isChecked() && !TunnelHelpers.isValidHostname(udpGatewayHost)) {
                    ((EditText) this.fragment.getBinding().topDividerView).setError(this.fragment.getString(R.string.settings_udpgw_host_invalid));
                    valid = false;
                }
                // Ports are checked only while the gateway switch is on.
                if (((SwitchMaterial) this.fragment.getBinding().panelView).isChecked()) {
                    // Split the ports on any run of non-digit characters.
                    Pattern pattern = Pattern.compile("[^0-9]+");
                    Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                    Matcher matcher = pattern.matcher(udpGatewayPorts);
                    Iterable parts;
                    // A hand-rolled split: with no non-digit run the whole string is one part.
                    // Otherwise the text before each match is collected, plus the tail after the
                    // last match. For 7300-7200 the parts are 7300 and 7200.
                    if (!matcher.find()) {
                        parts = CollectionsKt.listOf(udpGatewayPorts.toString());
                    } else {
                        ArrayList splitParts = new ArrayList<>(10);
                        int start = 0;
                        do {
                            splitParts.add(udpGatewayPorts.subSequence(start, matcher.start()).toString());
                            start = matcher.end();
                        } while (matcher.find());
                        splitParts.add(udpGatewayPorts.subSequence(start, udpGatewayPorts.length()).toString());
                        parts = splitParts;
                    }
                    ArrayList ports = new ArrayList<>();
                    // Blank parts come from leading, trailing or adjacent separators and are
                    // dropped. For example, ,7300 yields an empty first part and then 7300.
                    for (Object part : parts) {
                        if (!StringsKt.isBlank((String) part)) {
                            ports.add(part);
                        }
                    }
                    // Input made only of separators, such as a lone comma, leaves no ports and
                    // fails. Otherwise the loop stops at the first part that is not an integer in
                    // 1..65535, so 7300,70000 fails on its second part.
                    boolean portsValid = !ports.isEmpty();
                    int size = ports.size();
                    for (int i = 0; portsValid && i < size; i++) {
                        Integer port = StringsKt.toIntOrNull((String) ports.get(i));
                        if (port == null || !new IntRange(1, 65535).contains(port)) {
                            portsValid = false;
                        }
                    }
                    if (!portsValid) {
                        ((EditText) this.fragment.getBinding().bottomDividerView).setError(this.fragment.getString(R.string.settings_udpgw_ports_invalid));
                        valid = false;
                    }
                }
                // The log auto-clear limit must lie in 10..300, and the error message is built
                // from the same bounds.
                IntRange limitRange = new IntRange(10, 300);
                Editable limitText = ((EditText) this.fragment.getBinding().hintText).getText();
                Integer limit = limitText != null ? StringsKt.toIntOrNull(StringsKt.trim((CharSequence) limitText.toString()).toString()) : null;
                int logAutoClearLimit;
                // An out-of-range or unparsable limit blocks saving only while auto-clear is on.
                // With auto-clear off, the limit quietly becomes 100, so 5 is saved as 100.
                if (limit != null && limitRange.contains(limit)) {
                    logAutoClearLimit = limit;
                } else {
                    if (((SwitchMaterial) this.fragment.getBinding().helpButton).isChecked()) {
                        ((EditText) this.fragment.getBinding().hintText)
                                .setError(this.fragment.getString(R.string.settings_log_auto_clear_limit_invalid_format,
                                Integer.valueOf(10), Integer.valueOf(limitRange.getLast())));
                        valid = false;
                    }
                    logAutoClearLimit = 100;
                }
                if (valid) {
                    // This uses the same p - 1 mapping as removal. Position 0 yields -1, which
                    // getOrNull below turns into an empty autoPingTarget.
                    int targetIndex = ((Spinner) this.fragment.getBinding().contentGroup).getSelectedItemPosition() - 1;
                    boolean dnsEnabled = ((SwitchMaterial) this.fragment.getBinding().okButton).isChecked();
                    boolean udpGatewayEnabled = ((SwitchMaterial) this.fragment.getBinding().panelView).isChecked();
                    boolean autoReconnect = ((SwitchMaterial) this.fragment.getBinding().autoReconnectSwitch).isChecked();
                    Editable delayText = ((EditText) this.fragment.getBinding().reconnectDelayEditText).getText();
                    Integer delay = delayText != null ? StringsKt.toIntOrNull(delayText.toString()) : null;
                    // The delay text is parsed untrimmed and clamped to 1..10, so 25 becomes 10
                    // and 0 becomes 1. Unparsable text falls back to 2.
                    int reconnectDelay = delay != null ? RangesKt.coerceIn(delay.intValue(), 1, 10) : 2;
                    List timeoutOptions = SettingsFragment.reconnectMinuteOptions;
                    // Positions past the end of reconnectMinuteOptions are clamped to its last
                    // index. SettingsBinder selects by indexOf in the same list, so the spinner
                    // items must follow that list's order.
                    int reconnectTimeout = ((Number) timeoutOptions.get(RangesKt.coerceAtMost(((Spinner) this.fragment.getBinding().reconnectTimeoutSpinner)
                            .getSelectedItemPosition(), CollectionsKt.getLastIndex(timeoutOptions)))).intValue();
                    boolean keepAlive = ((SwitchMaterial) this.fragment.getBinding().keepAliveSwitch).isChecked();
                    boolean autoPingLogs = this.fragment.getBinding().autoPingLogsSwitch.isChecked();
                    List methodOptions = SettingsFragment.pingMethodOptions;
                    // The method comes from pingMethodOptions at the spinner position, clamped to
                    // the last option in the same way.
                    AutoPingMethod method = ((AutoPingMethodOption) methodOptions.get(RangesKt.coerceAtMost(this.fragment.getBinding().autoPingMethodSpinner
                            .getSelectedItemPosition(), CollectionsKt.getLastIndex(methodOptions)))).method;
                    String selectedTarget = (String) CollectionsKt.getOrNull(arrayList, targetIndex);
                    String autoPingTarget = selectedTarget == null ? "" : selectedTarget;
                    // The targets are taken as a snapshot with toList, so later edits to
                    // pingTargets don't change the saved settings.
                    List autoPingTargets = CollectionsKt.toList(arrayList);
                    boolean logAutoClear = ((SwitchMaterial) this.fragment.getBinding().helpButton).isChecked();
                    EnumEntries entries = ThemeMode.getEntries();
                    int themePosition = ((Spinner) this.fragment.getBinding().actionGroup).getSelectedItemPosition();
                    // A negative theme position maps to entry 0. The spinner order has to match
                    // ThemeMode entries, because SettingsBinder selects by entries.indexOf.
                    ThemeMode theme = (ThemeMode) entries.get(themePosition < 0 ? 0 : themePosition);
                    List languageOptions = SettingsFragment.languageOptions;
                    AppLanguage language = (AppLanguage) ((Pair) languageOptions.get(RangesKt.coerceAtMost(((Spinner) this.fragment.getBinding().languageSpinner)
                            .getSelectedItemPosition(), CollectionsKt.getLastIndex(languageOptions)))).getFirst();
                    // The ports are stored as the raw text that passed validation, not as the
                    // parsed numbers.
                    AppSettings settings = new AppSettings(primaryDns, secondaryDns, dnsEnabled, udpGatewayEnabled, udpGatewayHost,
                            udpGatewayPorts, autoReconnect, reconnectDelay, reconnectTimeout, true, keepAlive, autoPingLogs, method,
                            autoPingTarget, autoPingTargets, logAutoClear, logAutoClearLimit, theme, language, 129);
                    // Persisting is handed to the fragment as a SettingsSaveBlock, run through
                    // observeState and carrying the assembled settings.
                    this.fragment.observeState(new SettingsSaveBlock(settings, this.fragment, null, 1));
                }
                break;
            }
            case 3:
                // Delegates to the fragment through observeState with a SettingsActionBlock, and
                // reads no view state here.
                this.fragment.observeState(new SettingsActionBlock(this.fragment, null, 0));
                break;
            case 4: {
                SettingsFragment settingsFragment = this.fragment;
                Object result;
                // Any Throwable from startActivity, such as ActivityNotFoundException when no
                // activity handles the action, is caught as a failure result instead of
                // propagating.
                try {
                    settingsFragment.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultUtils.createFailure(th);
                }
                // A failure only produces a toast, and success needs nothing further.
                if (ResultUtils.exceptionOrNull(result) != null) {
                    String string = settingsFragment.getString(R.string.settings_battery_unavailable);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    settingsFragment.showToast(string);
                }
                break;
            }
            // Any other kind shows a confirmation dialog. Only the positive button acts, through
            // DialogClickListener with kind 3, while cancel just dismisses the dialog.
            default: {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.fragment.requireContext());
                dialogBuilder.setTitle(R.string.settings_clear_ssh_trust);
                dialogBuilder.setMessage(R.string.settings_clear_ssh_trust_message);
                dialogBuilder.setPositiveButton(R.string.action_clear, new DialogClickListener(3, this.fragment));
                dialogBuilder.setNegativeButton(R.string.action_cancel, null);
                dialogBuilder.show();
                break;
            }
        }
    }
}
