/*
 * Collects two flows for the settings screen, with kind choosing which. Kind 0 receives
 * AppSettings and writes the stored values into the fragment's views and its shared pingTargets
 * list. Any other kind receives a map and shows how many entries it has. The position lookups here
 * are the inverse of the reads in AutoPingSettingsClickListener's save path, so a bound value is
 * saved back unchanged unless the user edits it. Each call returns Unit directly without
 * suspending.
 */
package app.settings;

import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.braroro.app.R;
import com.braroro.app.data.model.AppSettings;
import com.braroro.app.data.model.ThemeMode;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

public final class SettingsBinder implements FlowCollector {
    /**
     * 0 binds AppSettings, and any other value binds the trusted-fingerprint map.
     */
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsBinder(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        Unit unit = Unit.INSTANCE;
        SettingsFragment settingsFragment = this.fragment;
        switch (this.kind) {
            case 0: {
                AppSettings appSettings = (AppSettings) obj;
                // Binding is skipped when the emission equals the last applied settings, so a
                // repeated emission leaves the views untouched, including unsaved edits. Otherwise
                // the new value is recorded before the views are written.
                if (!Intrinsics.areEqual(appSettings, settingsFragment.settings)) {
                    settingsFragment.settings = appSettings;
                    ArrayList arrayList = settingsFragment.pingTargets;
                    ((SwitchMaterial) settingsFragment.getBinding().okButton).setChecked(appSettings.getDnsEnabled());
                    ((EditText) settingsFragment.getBinding().labelText).setText(appSettings.getPrimaryDns());
                    ((EditText) settingsFragment.getBinding().footerView).setText(appSettings.getSecondaryDns());
                    // Enablement is read back from the switch just set, so both DNS fields are
                    // editable only while DNS is on, the same rule SettingsCheckedChangeListener
                    // applies on toggle.
                    boolean dnsEnabled = ((SwitchMaterial) settingsFragment.getBinding().okButton).isChecked();
                    ((EditText) settingsFragment.getBinding().labelText).setEnabled(dnsEnabled);
                    ((EditText) settingsFragment.getBinding().footerView).setEnabled(dnsEnabled);
                    ((SwitchMaterial) settingsFragment.getBinding().panelView).setChecked(appSettings.getUdpGatewayEnabled());
                    String udpGatewayHost = appSettings.getUdpGatewayHost();
                    // Loopback hosts are shown as an empty field.
                    if (StringsKt.equals(udpGatewayHost, "localhost", true) || Intrinsics.areEqual(udpGatewayHost, "127.0.0.1")
                            || Intrinsics.areEqual(udpGatewayHost, "::1")) {
                        udpGatewayHost = null;
                    }
                    ((EditText) settingsFragment.getBinding().topDividerView).setText(udpGatewayHost == null ? "" : udpGatewayHost);
                    ((EditText) settingsFragment.getBinding().bottomDividerView).setText(appSettings.getUdpGatewayPorts());
                    ((SwitchMaterial) settingsFragment.getBinding().autoReconnectSwitch).setChecked(appSettings.getAutoReconnect());
                    ((EditText) settingsFragment.getBinding().reconnectDelayEditText).setText(String.valueOf(appSettings.getReconnectDelaySeconds()));
                    // A timeout that is not in reconnectMinuteOptions selects position 0 instead
                    // of leaving the spinner unset.
                    int timeoutIndex = SettingsFragment.reconnectMinuteOptions.indexOf(appSettings.effectiveReconnectTimeoutMinutes());
                    ((Spinner) settingsFragment.getBinding().reconnectTimeoutSpinner).setSelection(timeoutIndex >= 0 ? timeoutIndex : 0);
                    boolean autoReconnect = appSettings.getAutoReconnect();
                    ((EditText) settingsFragment.getBinding().reconnectDelayEditText).setEnabled(autoReconnect);
                    ((Spinner) settingsFragment.getBinding().reconnectTimeoutSpinner).setEnabled(autoReconnect);
                    ((SwitchMaterial) settingsFragment.getBinding().keepAliveSwitch).setChecked(appSettings.getKeepAlive());
                    settingsFragment.getBinding().autoPingLogsSwitch.setChecked(appSettings.getAutoPingLogs());
                    AdapterView methodSpinner = settingsFragment.getBinding().autoPingMethodSpinner;
                    // A linear search for the first option whose method matches. If none matches,
                    // the index becomes -1, which is mapped to position 0 below.
                    Iterator iterator = SettingsFragment.pingMethodOptions.iterator();
                    int methodIndex = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            methodIndex = -1;
                            break;
                        }
                        if (((AutoPingMethodOption) iterator.next()).method == appSettings.getAutoPingMethod()) {
                            break;
                        }
                        methodIndex++;
                    }
                    methodSpinner.setSelection(methodIndex < 0 ? 0 : methodIndex);
                    settingsFragment.updateAutoPingHint();
                    // The fragment's list is refilled in place rather than replaced, since the
                    // click listener works on this same object. It is refilled before
                    // updatePingTargetSpinner is asked to select the stored target.
                    arrayList.clear();
                    arrayList.addAll(appSettings.getAutoPingTargets());
                    settingsFragment.updatePingTargetSpinner(appSettings.getAutoPingTarget());
                    ((SwitchMaterial) settingsFragment.getBinding().helpButton).setChecked(appSettings.getLogAutoClearEnabled());
                    ((EditText) settingsFragment.getBinding().hintText).setText(String.valueOf(appSettings.getLogAutoClearLimit()));
                    ((EditText) settingsFragment.getBinding().hintText).setEnabled(appSettings.getLogAutoClearEnabled());
                    AdapterView themeSpinner = (Spinner) settingsFragment.getBinding().actionGroup;
                    EnumEntries entries = ThemeMode.getEntries();
                    // The theme position is the entry's index in ThemeMode entries, the inverse of
                    // the save path's entries.get(position). An unknown theme falls back to 0.
                    int themeIndex = entries.indexOf(appSettings.getTheme());
                    themeSpinner.setSelection(themeIndex < 0 ? 0 : themeIndex);
                    AdapterView languageSpinner = (Spinner) settingsFragment.getBinding().separatorView;
                    int languageIndex = -1;
                    int position = 0;
                    // Language options are pairs whose first element is the language. The position
                    // of the first matching pair is selected, or 0 if none matches.
                    for (Pair pair : (List<Pair>) SettingsFragment.languageOptions) {
                        if (pair.getFirst() == appSettings.getLanguage()) {
                            languageIndex = position;
                            break;
                        }
                        position++;
                    }
                    languageSpinner.setSelection(languageIndex >= 0 ? languageIndex : 0);
                }
                return unit;
            }
            // Any other kind receives a map whose size fills the fingerprint count text. The
            // button bound as stopButton is enabled only when the map has entries.
            default: {
                Map map = (Map) obj;
                TextView textView = settingsFragment.getBinding().captionText;
                textView.setText(settingsFragment.getString(R.string.settings_trusted_fingerprints_format, Integer.valueOf(map.size())));
                settingsFragment.getBinding().stopButton.setEnabled(!map.isEmpty());
                return unit;
            }
        }
    }
}
