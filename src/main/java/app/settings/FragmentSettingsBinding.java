/*
 * Keeps the settings screen's views as final fields set once in the constructor. Each view passed
 * in is stored under its own name. Several are then stored a second time under other field names,
 * so a second name and its first name point to one object. Anything done through either name, such
 * as setting text or checking a switch, acts on that same view. getRoot returns the ScrollView
 * given as rootView, as ViewBinding requires. No method does work beyond storing and returning
 * these references.
 */
package app.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/** Views of fragment_settings, looked up by SettingsFragment.onCreateView. */
public final class FragmentSettingsBinding implements ViewBinding {
    public final ScrollView rootView;
    public final TextView aboutText;
    public final MaterialButton addPingTargetButton;
    public final SwitchMaterial autoPingLogsSwitch;
    public final TextView autoPingMethodHintText;
    public final Spinner autoPingMethodSpinner;
    public final Spinner autoPingTargetSpinner;
    public final SwitchMaterial autoReconnectSwitch;
    public final MaterialButton batteryGuideButton;
    public final MaterialButton clearSshTrustButton;
    public final MaterialButton deletePingTargetButton;
    public final SwitchMaterial dnsEnabledSwitch;
    public final SwitchMaterial keepAliveSwitch;
    public final Spinner languageSpinner;
    public final EditText logAutoClearLimitEdit;
    public final SwitchMaterial logAutoClearSwitch;
    public final EditText primaryDnsEdit;
    public final EditText reconnectDelayEdit;
    public final Spinner reconnectTimeoutSpinner;
    public final MaterialButton resetSettingsButton;
    public final MaterialButton saveSettingsButton;
    public final EditText secondaryDnsEdit;
    public final Spinner themeSpinner;
    public final TextView trustedSshKeysText;
    public final EditText udpGatewayHostEdit;
    public final EditText udpGatewayPortsEdit;
    public final SwitchMaterial udpGatewaySwitch;
    // The same views under the names that SettingsBinder and the settings listeners read.
    public final SwitchMaterial okButton;
    /**
     * labelText is primaryDnsEdit and footerView, below, is secondaryDnsEdit.
     */
    public final EditText labelText;
    public final EditText footerView;
    /**
     * panelView, topDividerView and bottomDividerView are udpGatewaySwitch, udpGatewayHostEdit and
     * udpGatewayPortsEdit, in that order.
     */
    public final SwitchMaterial panelView;
    public final EditText topDividerView;
    public final EditText bottomDividerView;
    /**
     * reconnectDelayEditText is reconnectDelayEdit, and helpButton and hintText are
     * logAutoClearSwitch and logAutoClearLimitEdit.
     */
    public final EditText reconnectDelayEditText;
    public final SwitchMaterial helpButton;
    public final EditText hintText;
    /**
     * actionGroup, separatorView and contentGroup are themeSpinner, languageSpinner and
     * autoPingTargetSpinner, in that order.
     */
    public final Spinner actionGroup;
    public final Spinner separatorView;
    public final Spinner contentGroup;
    /**
     * captionText is trustedSshKeysText, stopButton is clearSshTrustButton and
     * removePingTargetButton is deletePingTargetButton.
     */
    public final TextView captionText;
    public final MaterialButton stopButton;
    public final MaterialButton removePingTargetButton;

    /**
     * Arguments are stored exactly as passed, with no null check. A null view fails only when a
     * caller uses that field or one of its second names.
     */
    public FragmentSettingsBinding(ScrollView rootView, TextView aboutText, MaterialButton addPingTargetButton, SwitchMaterial autoPingLogsSwitch, TextView autoPingMethodHintText, Spinner autoPingMethodSpinner, Spinner autoPingTargetSpinner, SwitchMaterial autoReconnectSwitch, MaterialButton batteryGuideButton, MaterialButton clearSshTrustButton, MaterialButton deletePingTargetButton, SwitchMaterial dnsEnabledSwitch, SwitchMaterial keepAliveSwitch, Spinner languageSpinner, EditText logAutoClearLimitEdit, SwitchMaterial logAutoClearSwitch, EditText primaryDnsEdit, EditText reconnectDelayEdit, Spinner reconnectTimeoutSpinner, MaterialButton resetSettingsButton, MaterialButton saveSettingsButton, EditText secondaryDnsEdit, Spinner themeSpinner, TextView trustedSshKeysText, EditText udpGatewayHostEdit, EditText udpGatewayPortsEdit, SwitchMaterial udpGatewaySwitch) {
        this.rootView = rootView;
        this.aboutText = aboutText;
        this.addPingTargetButton = addPingTargetButton;
        this.autoPingLogsSwitch = autoPingLogsSwitch;
        this.autoPingMethodHintText = autoPingMethodHintText;
        this.autoPingMethodSpinner = autoPingMethodSpinner;
        this.autoPingTargetSpinner = autoPingTargetSpinner;
        this.autoReconnectSwitch = autoReconnectSwitch;
        this.batteryGuideButton = batteryGuideButton;
        this.clearSshTrustButton = clearSshTrustButton;
        this.deletePingTargetButton = deletePingTargetButton;
        this.dnsEnabledSwitch = dnsEnabledSwitch;
        this.keepAliveSwitch = keepAliveSwitch;
        this.languageSpinner = languageSpinner;
        this.logAutoClearLimitEdit = logAutoClearLimitEdit;
        this.logAutoClearSwitch = logAutoClearSwitch;
        this.primaryDnsEdit = primaryDnsEdit;
        this.reconnectDelayEdit = reconnectDelayEdit;
        this.reconnectTimeoutSpinner = reconnectTimeoutSpinner;
        this.resetSettingsButton = resetSettingsButton;
        this.saveSettingsButton = saveSettingsButton;
        this.secondaryDnsEdit = secondaryDnsEdit;
        this.themeSpinner = themeSpinner;
        this.trustedSshKeysText = trustedSshKeysText;
        this.udpGatewayHostEdit = udpGatewayHostEdit;
        this.udpGatewayPortsEdit = udpGatewayPortsEdit;
        this.udpGatewaySwitch = udpGatewaySwitch;
        // The second names are filled from the same parameters as the first names. Because every
        // field is final, the two names of a view cannot drift apart after construction. Adding a
        // view means a parameter, a field and, where wanted, a matching second assignment here.
        this.okButton = dnsEnabledSwitch;
        this.labelText = primaryDnsEdit;
        this.footerView = secondaryDnsEdit;
        this.panelView = udpGatewaySwitch;
        this.topDividerView = udpGatewayHostEdit;
        this.bottomDividerView = udpGatewayPortsEdit;
        this.reconnectDelayEditText = reconnectDelayEdit;
        this.helpButton = logAutoClearSwitch;
        this.hintText = logAutoClearLimitEdit;
        this.actionGroup = themeSpinner;
        this.separatorView = languageSpinner;
        this.contentGroup = autoPingTargetSpinner;
        this.captionText = trustedSshKeysText;
        this.stopButton = clearSshTrustButton;
        this.removePingTargetButton = deletePingTargetButton;
    }

    /**
     * rootView has no second name, and getRoot always returns the ScrollView given to the
     * constructor.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
