/*
 * Builds the settings screen. onCreateView inflates the layout, looks up each required child view
 * and stores them in a binding. onViewCreated then fills four spinners from static option lists,
 * attaches listeners and starts coroutines on the view lifecycle scope. The binding and settings
 * fields are cleared in onDestroyView, and getBinding throws whenever binding is null, so view
 * access only works while a view exists. The ping target spinner always shows one fixed server
 * entry followed by the entries of pingTargets, and updatePingTargetSpinner and updateAutoPingHint
 * map spinner positions back onto those lists.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.AppLanguage;
import com.braroro.app.data.model.AppSettings;
import com.braroro.app.data.model.AutoPingMethod;
import com.braroro.app.data.model.ThemeMode;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBindings;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import app.ActivityContext;

import kotlin.collections.CollectionsKt;

import kotlin.enums.EnumEntries;

import kotlin.jvm.functions.Function1;

public final class SettingsFragment extends Fragment {

    /**
     * List order defines the method spinner's positions: 0 is AUTO, 1 TCP, 2 HTTP, 3 ICMP. Each
     * option carries a label string id for the spinner text and a hint string id for
     * updateAutoPingHint, which looks options up by position, so reordering here changes what each
     * position means.
     */
    public static final List pingMethodOptions = CollectionsKt.listOf(new AutoPingMethodOption[]{
            new AutoPingMethodOption(AutoPingMethod.AUTO, R.string.settings_auto_ping_method_auto,
                    R.string.settings_auto_ping_hint_auto),
            new AutoPingMethodOption(AutoPingMethod.TCP, R.string.settings_auto_ping_method_tcp,
                    R.string.settings_auto_ping_hint_tcp),
            new AutoPingMethodOption(AutoPingMethod.HTTP, R.string.settings_auto_ping_method_http,
                    R.string.settings_auto_ping_hint_http),
            new AutoPingMethodOption(AutoPingMethod.ICMP, R.string.settings_auto_ping_method_icmp,
                    R.string.settings_auto_ping_hint_icmp)});
    /**
     * Spinner position i corresponds to element i, so position 2 stands for 10 and position 5 for
     * 60; the labels are built from these numbers in onViewCreated.
     */
    public static final List reconnectMinuteOptions = CollectionsKt.listOf(new Integer[]{3, 5, 10, 15, 30, 60});
    /**
     * Pairs each language with the string resource id of its label; it is filled in the static
     * block below, giving position 0 to English and 1 to Indonesian.
     */
    public static final List languageOptions;

    /**
     * Non-null only from a successful onCreateView until onDestroyView; read it through getBinding
     * so a late access fails with a clear exception.
     */
    public FragmentSettingsBinding binding;
    public AppSettings settings;
    /**
     * Backs the ping target spinner after its fixed first entry, so the target at index i appears
     * at spinner position i + 1.
     */
    public final ArrayList pingTargets = new ArrayList<>();

    static {
        // A two-element array is filled and handed to listOf, so the list holds exactly these two
        // pairs in this order.
        Pair[] options = new Pair[2];
        options[0] = new Pair(AppLanguage.ENGLISH, Integer.valueOf(R.string.language_english));
        options[1] = new Pair(AppLanguage.INDONESIAN, Integer.valueOf(R.string.language_indonesian));
        languageOptions = CollectionsKt.listOf(options);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // Each minute value is passed to the format resource to build its label, e.g. 15 becomes
        // the format applied to 15, keeping labels aligned with reconnectMinuteOptions by index.
        Spinner reconnectSpinner = (Spinner) getBinding().reconnectTimeoutSpinner;
        Context context = requireContext();
        Iterable minutes = reconnectMinuteOptions;
        // collectionSizeOrDefault returns the real size for collections and 10 only for
        // non-collection iterables; every source here is a list, so the capacity matches the label
        // count.
        ArrayList minuteLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(minutes, 10));
        Iterator iterator = minutes.iterator();
        while (iterator.hasNext()) {
            minuteLabels.add(getString(R.string.settings_reconnect_minutes_format,
                    Integer.valueOf(((Number) iterator.next()).intValue())));
        }
        reconnectSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, minuteLabels));

        Spinner themeSpinner = (Spinner) getBinding().themeSpinner;
        Context themeContext = requireContext();
        // Theme entries are shown by their raw enum constant names in declaration order, not
        // through string resources, so a spinner position equals the constant's ordinal.
        EnumEntries entries = ThemeMode.getEntries();
        ArrayList themeNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        Iterator themeIterator = entries.iterator();
        while (themeIterator.hasNext()) {
            themeNames.add(((ThemeMode) themeIterator.next()).name());
        }
        themeSpinner.setAdapter(new ArrayAdapter(themeContext, android.R.layout.simple_spinner_dropdown_item, themeNames));

        Spinner languageSpinner = (Spinner) getBinding().languageSpinner;
        Context languageContext = requireContext();
        Iterable languages = languageOptions;
        ArrayList languageLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(languages, 10));
        // Only the second half of each pair, the string id, is used for the label; the position
        // still lines up with languageOptions.
        for (Pair option : (Iterable<Pair>) languages) {
            languageLabels.add(getString(((Number) option.getSecond()).intValue()));
        }
        languageSpinner.setAdapter(new ArrayAdapter(languageContext, android.R.layout.simple_spinner_dropdown_item, languageLabels));

        Spinner methodSpinner = getBinding().autoPingMethodSpinner;
        Context methodContext = requireContext();
        Iterable methods = pingMethodOptions;
        ArrayList methodLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(methods, 10));
        // Labels come from each option's label id, in list order, so position k here is
        // pingMethodOptions element k.
        for (AutoPingMethodOption option : (Iterable<AutoPingMethodOption>) methods) {
            methodLabels.add(getString(option.label));
        }
        methodSpinner.setAdapter(new ArrayAdapter(methodContext, android.R.layout.simple_spinner_dropdown_item, methodLabels));

        // Each listener gets this fragment plus a distinct number, letting one listener class
        // serve several widgets; the number selects which widget's behaviour it applies.
        getBinding().autoPingMethodSpinner.setOnItemSelectedListener(new SettingsItemSelectedListener(this, 0));
        ((Spinner) getBinding().autoPingTargetSpinner).setOnItemSelectedListener(new SettingsItemSelectedListener(this, 1));

        // Add and delete use selectors 0 and 1 of the shared click listener; the save, reset,
        // battery and SSH buttons below continue with 2 to 5.
        getBinding().addPingTargetButton.setOnClickListener(new AutoPingSettingsClickListener(this, 0));
        getBinding().deletePingTargetButton.setOnClickListener(new AutoPingSettingsClickListener(this, 1));

        ((EditText) getBinding().logAutoClearLimitEdit)
                .setHint(getString(R.string.settings_log_auto_clear_limit_hint_format, Integer.valueOf(10),
                        Integer.valueOf(300)));

        ((SwitchMaterial) getBinding().logAutoClearSwitch).setOnCheckedChangeListener(new SettingsCheckedChangeListener(this, 0));
        ((SwitchMaterial) getBinding().autoReconnectSwitch).setOnCheckedChangeListener(new SettingsCheckedChangeListener(this, 1));
        ((SwitchMaterial) getBinding().dnsEnabledSwitch).setOnCheckedChangeListener(new SettingsCheckedChangeListener(this, 2));

        getBinding().saveSettingsButton.setOnClickListener(new AutoPingSettingsClickListener(this, 2));
        getBinding().resetSettingsButton.setOnClickListener(new AutoPingSettingsClickListener(this, 3));
        getBinding().batteryGuideButton.setOnClickListener(new AutoPingSettingsClickListener(this, 4));
        getBinding().clearSshTrustButton.setOnClickListener(new AutoPingSettingsClickListener(this, 5));

        // The about line is a fixed literal, so it does not change with the installed package.
        getBinding().aboutText.setText("1FTunnel 0.7.3");

        // Two collectors start on the view lifecycle scope with default start; they run alongside
        // each other and are cancelled when the view lifecycle ends, so they never outlive the
        // binding they use.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SettingsCollector(this, null, 1));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SettingsCollector(this, null, 3));
    }

    /**
     * Throws IllegalArgumentException with a fixed message when binding is null, for example if a
     * listener or coroutine touches views after onDestroyView.
     */
    public final FragmentSettingsBinding getBinding() {
        FragmentSettingsBinding binding = this.binding;
        if (binding == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return binding;
    }

    /**
     * The toast is shown only when the host activity implements ActivityContext; a detached
     * fragment gets null from getActivity, fails the instanceof check and the message is dropped
     * without error.
     */
    public final void showToast(String message) {
        FragmentActivity activity = getActivity();
        ActivityContext host;
        if (activity instanceof ActivityContext) {
            host = (ActivityContext) activity;
        } else {
            host = null;
        }
        if (host != null) {
            Toast.makeText((MainActivity) host, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call launches a new coroutine that runs the given update function with this fragment,
     * scoped to the view lifecycle so it stops when the view is destroyed.
     */
    public final void observeState(Function1 update) {
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SettingsRunner(update, this));
    }

    /**
     * Rebuilds the adapter on every call from the server label followed by pingTargets, then
     * selects the entry matching selected and enables deletion only for a saved target.
     */
    public final void updatePingTargetSpinner(String selected) {
        ArrayList targets;
        ((Spinner) getBinding().autoPingTargetSpinner)
                .setAdapter(new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                        CollectionsKt.plus(CollectionsKt.listOf(getString(R.string.settings_auto_ping_target_server)),
                                targets = this.pingTargets)));

        // indexOf uses equals and returns the first match, so with duplicate targets the earlier
        // one is selected; for targets [a, b] and selected b it returns 1, giving position 2,
        // while null or an unknown value gives -1 and position 0.
        int labelIndex = targets.indexOf(selected);
        int pos;
        // Position 0 is the "server" entry, so saved targets are shifted by one
        if (labelIndex >= 0) {
            pos = labelIndex + 1;
        } else {
            pos = 0;
        }

        ((Spinner) getBinding().autoPingTargetSpinner).setSelection(pos);
        // Position 0 is the server entry, so the delete button stays disabled there and only saved
        // targets can be removed.
        getBinding().deletePingTargetButton.setEnabled(pos > 0);
    }

    /**
     * Shows the hint of the currently selected ping method, falling back to the first option when
     * the position has no matching element.
     */
    public final void updateAutoPingHint() {
        int selectedIndex = getBinding().autoPingMethodSpinner.getSelectedItemPosition();
        List options = pingMethodOptions;
        // getOrNull yields null for -1, which a spinner reports when nothing is selected, and for
        // any index past the list; position 2 resolves to the HTTP option.
        AutoPingMethodOption option = (AutoPingMethodOption) CollectionsKt.getOrNull(options, selectedIndex);
        // The fallback is the first element, AUTO, so a stale or empty selection still shows a
        // valid hint instead of failing.
        AutoPingMethodOption shown = option == null ? (AutoPingMethodOption) CollectionsKt.first(options) : option;
        getBinding().autoPingMethodHintText.setText(shown.hint);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves attaching the returned view to the fragment
        // machinery.
        View view = inflater.inflate(R.layout.fragment_settings, group, false);
        // Holds the id of the lookup in progress, so when a view is absent the error path below
        // still knows which one.
        int id;
        // Every view is required; the first missing one is reported by its resource name
        missingId:
        {
            // Each step assigns id before looking it up, and a failed lookup breaks out of the
            // labelled block, skipping the binding entirely and falling through to the exception
            // with id naming that view.
            id = R.id.aboutText;
            TextView aboutText = (TextView) ViewBindings.findChildViewById(view, id);
            if (aboutText == null) {
                break missingId;
            }
            id = R.id.addPingTargetButton;
            MaterialButton addPingTargetButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (addPingTargetButton == null) {
                break missingId;
            }
            id = R.id.autoPingLogsSwitch;
            SwitchMaterial autoPingLogsSwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (autoPingLogsSwitch == null) {
                break missingId;
            }
            id = R.id.autoPingMethodHintText;
            TextView autoPingMethodHintText = (TextView) ViewBindings.findChildViewById(view, id);
            if (autoPingMethodHintText == null) {
                break missingId;
            }
            id = R.id.autoPingMethodSpinner;
            Spinner autoPingMethodSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (autoPingMethodSpinner == null) {
                break missingId;
            }
            id = R.id.autoPingTargetSpinner;
            Spinner autoPingTargetSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (autoPingTargetSpinner == null) {
                break missingId;
            }
            id = R.id.autoReconnectSwitch;
            SwitchMaterial autoReconnectSwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (autoReconnectSwitch == null) {
                break missingId;
            }
            id = R.id.batteryGuideButton;
            MaterialButton batteryGuideButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (batteryGuideButton == null) {
                break missingId;
            }
            id = R.id.clearSshTrustButton;
            MaterialButton clearSshTrustButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (clearSshTrustButton == null) {
                break missingId;
            }
            id = R.id.deletePingTargetButton;
            MaterialButton deletePingTargetButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (deletePingTargetButton == null) {
                break missingId;
            }
            id = R.id.dnsEnabledSwitch;
            SwitchMaterial dnsEnabledSwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (dnsEnabledSwitch == null) {
                break missingId;
            }
            id = R.id.keepAliveSwitch;
            SwitchMaterial keepAliveSwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (keepAliveSwitch == null) {
                break missingId;
            }
            id = R.id.languageSpinner;
            Spinner languageSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (languageSpinner == null) {
                break missingId;
            }
            id = R.id.logAutoClearLimitEdit;
            EditText logAutoClearLimitEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (logAutoClearLimitEdit == null) {
                break missingId;
            }
            id = R.id.logAutoClearSwitch;
            SwitchMaterial logAutoClearSwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (logAutoClearSwitch == null) {
                break missingId;
            }
            id = R.id.primaryDnsEdit;
            EditText primaryDnsEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (primaryDnsEdit == null) {
                break missingId;
            }
            id = R.id.reconnectDelayEdit;
            EditText reconnectDelayEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (reconnectDelayEdit == null) {
                break missingId;
            }
            id = R.id.reconnectTimeoutSpinner;
            Spinner reconnectTimeoutSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (reconnectTimeoutSpinner == null) {
                break missingId;
            }
            id = R.id.resetSettingsButton;
            MaterialButton resetSettingsButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (resetSettingsButton == null) {
                break missingId;
            }
            id = R.id.saveSettingsButton;
            MaterialButton saveSettingsButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (saveSettingsButton == null) {
                break missingId;
            }
            id = R.id.secondaryDnsEdit;
            EditText secondaryDnsEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (secondaryDnsEdit == null) {
                break missingId;
            }
            id = R.id.themeSpinner;
            Spinner themeSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (themeSpinner == null) {
                break missingId;
            }
            id = R.id.trustedSshKeysText;
            TextView trustedSshKeysText = (TextView) ViewBindings.findChildViewById(view, id);
            if (trustedSshKeysText == null) {
                break missingId;
            }
            id = R.id.udpGatewayHostEdit;
            EditText udpGatewayHostEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (udpGatewayHostEdit == null) {
                break missingId;
            }
            id = R.id.udpGatewayPortsEdit;
            EditText udpGatewayPortsEdit = (EditText) ViewBindings.findChildViewById(view, id);
            if (udpGatewayPortsEdit == null) {
                break missingId;
            }
            id = R.id.udpGatewaySwitch;
            SwitchMaterial udpGatewaySwitch = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (udpGatewaySwitch == null) {
                break missingId;
            }
            // All views found, so the binding is created with the root cast to ScrollView; a
            // layout whose root is not a ScrollView would throw ClassCastException here.
            binding = new FragmentSettingsBinding((ScrollView) view, aboutText,
                    addPingTargetButton, autoPingLogsSwitch, autoPingMethodHintText, autoPingMethodSpinner,
                    autoPingTargetSpinner, autoReconnectSwitch, batteryGuideButton, clearSshTrustButton,
                    deletePingTargetButton, dnsEnabledSwitch, keepAliveSwitch, languageSpinner,
                    logAutoClearLimitEdit, logAutoClearSwitch, primaryDnsEdit, reconnectDelayEdit, reconnectTimeoutSpinner,
                    resetSettingsButton, saveSettingsButton, secondaryDnsEdit, themeSpinner,
                    trustedSshKeysText, udpGatewayHostEdit, udpGatewayPortsEdit, udpGatewaySwitch);
            // The returned root is the inflated view itself, read back through getBinding now that
            // binding has just been set.
            ScrollView root = (ScrollView) getBinding().rootView;
            return root;
        }
        // Reached only through a break; the resource name of the failing id is appended to the
        // message so the missing view can be identified from the exception.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Dropping settings and binding before calling super ensures no view references are kept once
     * the view is gone; any later getBinding call throws.
     */
    @Override
    public final void onDestroyView() {
        settings = null;
        binding = null;
        super.onDestroyView();
    }
}
