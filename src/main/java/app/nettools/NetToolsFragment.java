/*
 * Hosts the network tools screen. onCreateView inflates and binds the layout. onViewCreated
 * attaches NetToolsClickListener and ConfigItemClickListener, launches StartupTask on the view
 * lifecycle scope and draws the network details once. The selectedConfig, configs and testJob
 * fields are shared with those listeners and tasks: updateConfigs replaces the list and repairs
 * the selection, the click listener reads the selection, and runEndpointTest cancels any previous
 * job before launching EndpointTestTask. binding exists only from onCreateView until
 * onDestroyView, and getBinding throws outside that window.
 */
package app.nettools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.viewbinding.ViewBindings;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.tunnel.NetworkProbeTarget;
import app.tunnel.NetworkSnapshot;

import app.ui.binding2.ListItemBinding;

import app.util.AndroidUtils;


/**
 * Shows the current network details and runs reachability tests against a config's
 * endpoint or a manually entered host and port.
 */
public final class NetToolsFragment extends Fragment {
    /**
     * Null before onCreateView and after onDestroyView, so read it through getBinding, which
     * throws instead of returning null.
     */
    public ListItemBinding binding;
    /**
     * The config that action 1 tests, set by the dropdown listener or by updateConfigs. It is null
     * when the list is empty or a click position is out of range.
     */
    public TunnelConfig selectedConfig;
    /**
     * The current endpoint test, cancelled when a new test starts and when the view is destroyed.
     */
    public Job testJob;
    /**
     * Starts empty, so the dropdown listener's getOrNull yields null before any list arrives.
     */
    public List configs = CollectionsKt.emptyList();

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        getBinding().confirmButton.setOnClickListener(new NetToolsClickListener(this, 0));
        getBinding().cancelButton.setOnClickListener(new NetToolsClickListener(this, 1));
        getBinding().deleteButton.setOnClickListener(new NetToolsClickListener(this, 2));
        getBinding().dropdownMenu.setOnItemClickListener(new ConfigItemClickListener(this));
        // The startup coroutine runs in the view lifecycle scope and so ends with the view. The
        // details are drawn synchronously right after the launch, without waiting for it.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartupTask(this, null, 1));
        refreshNetworkDetails();
    }

    public final ListItemBinding getBinding() {
        ListItemBinding listItemBinding = this.binding;
        if (listItemBinding != null) {
            return listItemBinding;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    /**
     * Builds the details from AndroidUtils.getNetworkState, one field per line with no newline
     * after the MTU line. Each missing value is shown as a dash, except Private DNS, which falls
     * back to the system default label.
     */
    public final void refreshNetworkDetails() {
        String k;
        TextView textView = getBinding().errorText;
        NetworkSnapshot networkState = AndroidUtils.getNetworkState(requireContext());
        // The literal Unavailable transport replaces the whole block with a single no-network
        // message.
        boolean equals = networkState.transport.equals("Unavailable");
        String str = networkState.transport;
        if (equals) {
            k = getString(R.string.nettools_no_physical_network);
            Intrinsics.checkNotNullExpressionValue(k, "getString(...)");
        } else {
            StringBuilder sb2 = new StringBuilder();
            // Localize the known transport names; others are shown as they are.
            switch (str.hashCode()) {
                case -1354714121:
                    if (str.equals("Ethernet")) {
                        str = getString(R.string.net_ethernet);
                        Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                        break;
                    }
                    break;
                case -851952246:
                    if (str.equals("Cellular")) {
                        str = getString(R.string.net_cellular);
                        Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                        break;
                    }
                    break;
                case 83519902:
                    if (str.equals("Wi-Fi")) {
                        str = getString(R.string.net_wifi);
                        Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                        break;
                    }
                    break;
            }
            sb2.append(getString(R.string.nettools_transport_format, str)).append('\n');
            String k2 = getString(networkState.validated ? R.string.nettools_passed : R.string.nettools_not_confirmed);
            Intrinsics.checkNotNull(k2);
            sb2.append(getString(R.string.nettools_internet_validation_format, k2)).append('\n');
            String k3 = getString(networkState.metered ? R.string.nettools_yes : R.string.nettools_no);
            Intrinsics.checkNotNull(k3);
            sb2.append(getString(R.string.nettools_metered_format, k3)).append('\n');
            String str2 = networkState.interfaceName;
            if (str2 == null) {
                str2 = "-";
            }
            sb2.append(getString(R.string.nettools_interface_format, str2)).append('\n');
            // joinToString is given limit -1, so no list is truncated; an empty list joins to a
            // blank string, which becomes a dash.
            String k0 = CollectionsKt.joinToString(networkState.localAddresses, ", ", "", "", -1, "...", null);
            if (StringsKt.isBlank(k0)) {
                k0 = "-";
            }
            sb2.append(getString(R.string.nettools_local_address_format, k0)).append('\n');
            String k02 = CollectionsKt.joinToString(networkState.dnsServers, ", ", "", "", -1, "...", null);
            if (StringsKt.isBlank(k02)) {
                k02 = "-";
            }
            sb2.append(getString(R.string.nettools_system_dns_format, k02)).append('\n');
            String privateDnsServer = networkState.privateDnsServer;
            if (privateDnsServer == null) {
                privateDnsServer = getString(R.string.nettools_system_default);
                Intrinsics.checkNotNullExpressionValue(privateDnsServer, "getString(...)");
            }
            sb2.append(getString(R.string.nettools_private_dns_format, privateDnsServer)).append('\n');
            String mtuText = "-";
            Integer num = networkState.mtu;
            if (num != null) {
                String mtuValue = num.toString();
                if (mtuValue != null) {
                    mtuText = mtuValue;
                }
            }
            sb2.append(getString(R.string.nettools_mtu_format, mtuText));
            k = sb2.toString();
            Intrinsics.checkNotNullExpressionValue(k, "toString(...)");
        }
        textView.setText(k);
    }

    /**
     * The label is lower-cased with Locale.ROOT, so SSH server appears as ssh server on any device
     * locale. The progress message is shown with a null flag, which gives the muted color, before
     * EndpointTestTask is launched with the target, this fragment and the output view.
     */
    public final void runEndpointTest(NetworkProbeTarget networkProbeTarget, TextView textView) {
        Job job = this.testJob;
        if (job != null) {
            job.cancel(null);
        }
        // These buttons carry actions 2 and 1, so both test buttons are disabled while a test is
        // set up.
        getBinding().deleteButton.setEnabled(false);
        getBinding().cancelButton.setEnabled(false);
        Object[] objArr = new Object[1];
        String str = networkProbeTarget.label;
        String lowerCase = str.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        objArr[0] = lowerCase;
        String l = getString(R.string.nettools_testing_format, objArr);
        Intrinsics.checkNotNullExpressionValue(l, "getString(...)");
        showResult(textView, l, null);
        // Assigned after the previous job was cancelled, so testJob always refers to the newest
        // test.
        this.testJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EndpointTestTask(networkProbeTarget, this, textView));
    }

    /**
     * Tri-state colouring: TRUE is green, FALSE is red and null is the muted color used for
     * progress. setVisibility(0) makes the view VISIBLE first.
     */
    public final void showResult(TextView textView, String str, Boolean bool) {
        int colorRes;
        textView.setVisibility(0);
        textView.setText(str);
        Context context = requireContext();
        if (Intrinsics.areEqual(bool, Boolean.TRUE)) {
            colorRes = R.color.green;
        } else if (Intrinsics.areEqual(bool, Boolean.FALSE)) {
            colorRes = R.color.red;
        } else {
            if (bool != null) {
                throw new NoWhenBranchMatchedException();
            }
            colorRes = R.color.muted;
        }
        textView.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    /** Shows the configs the repository emits (StartupTask; CollectorAdapter kind 1 refers here). */
    public final void updateConfigs(List configs) {
        // Keeps the selection by id. With previous id b and a new list a, b, c, the new object for
        // b becomes selected; if b is gone, the first config is chosen, and an empty list leaves
        // null.
        NetToolsFragment netTools = this;
        netTools.configs = configs;
        TunnelConfig previous = netTools.selectedConfig;
        String previousId = previous != null ? previous.getId() : null;
        // Keep the previous selection if it is still present.
        Iterator iterator = netTools.configs.iterator();
        Object candidate;
        do {
            if (!iterator.hasNext()) {
                candidate = null;
                break;
            }
            candidate = iterator.next();
        } while (!Intrinsics.areEqual(((TunnelConfig) candidate).getId(), previousId));
        TunnelConfig match = (TunnelConfig) candidate;
        netTools.selectedConfig = match == null
                ? (TunnelConfig) CollectionsKt.firstOrNull(netTools.configs) : match;
        Iterable allConfigs = netTools.configs;
        // Labels follow the list order as name plus type in parentheses, such as Home (SSH). A
        // dropdown position therefore maps to the same index in configs for
        // ConfigItemClickListener.
        ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allConfigs, 10));
        for (TunnelConfig config : (Iterable<TunnelConfig>) allConfigs) {
            labels.add(config.getName() + " (" + config.getType().name() + ")");
        }
        netTools.getBinding().dropdownMenu.setAdapter(
                new ArrayAdapter<>(netTools.requireContext(), R.layout.item_config_preflight_option, labels));
        AutoCompleteTextView dropdown = netTools.getBinding().dropdownMenu;
        TunnelConfig selected = netTools.selectedConfig;
        String selectedLabel;
        if (selected != null) {
            selectedLabel = selected.getName() + " (" + selected.getType().name() + ")";
        } else {
            selectedLabel = null;
        }
        // Passing false skips filtering, so the dropdown still offers every config; the field is
        // disabled when no config is selected.
        dropdown.setText(selectedLabel != null ? selectedLabel : "", false);
        netTools.getBinding().dropdownMenu.setEnabled(netTools.selectedConfig != null);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Each child is looked up by id in turn, and i tracks the id being checked, so a missing
        // view is named in the NullPointerException below.
        View inflate = layoutInflater.inflate(R.layout.fragment_network_tools, viewGroup, false);
        int i = R.id.configSelector;
        MaterialAutoCompleteTextView materialAutoCompleteTextView = (MaterialAutoCompleteTextView) ViewBindings.findChildViewById(inflate, R.id.configSelector);
        if (materialAutoCompleteTextView != null) {
            i = R.id.configTestResultText;
            TextView textView = (TextView) ViewBindings.findChildViewById(inflate, R.id.configTestResultText);
            if (textView != null) {
                i = R.id.manualHostInput;
                TextInputEditText textInputEditText = (TextInputEditText) ViewBindings.findChildViewById(inflate, R.id.manualHostInput);
                if (textInputEditText != null) {
                    i = R.id.manualPortInput;
                    TextInputEditText textInputEditText2 = (TextInputEditText) ViewBindings.findChildViewById(inflate, R.id.manualPortInput);
                    if (textInputEditText2 != null) {
                        i = R.id.manualTestResultText;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, R.id.manualTestResultText);
                        if (textView2 != null) {
                            i = R.id.networkDetailsText;
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(inflate, R.id.networkDetailsText);
                            if (textView3 != null) {
                                i = R.id.refreshNetworkButton;
                                MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(inflate, R.id.refreshNetworkButton);
                                if (materialButton != null) {
                                    i = R.id.runConfigTestButton;
                                    MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(inflate, R.id.runConfigTestButton);
                                    if (materialButton2 != null) {
                                        i = R.id.runManualTestButton;
                                        MaterialButton materialButton3 = (MaterialButton) ViewBindings.findChildViewById(inflate, R.id.runManualTestButton);
                                        if (materialButton3 != null) {
                                            this.binding = new ListItemBinding((ScrollView) inflate, materialAutoCompleteTextView, textView, textInputEditText, textInputEditText2, textView2, textView3, materialButton, materialButton2, materialButton3);
                                            ScrollView scrollView = getBinding().rootScroll;
                                            Intrinsics.checkNotNullExpressionValue(scrollView, "getRoot(...)");
                                            return scrollView;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override
    public final void onDestroyView() {
        // The test is cancelled before binding is cleared, so it stops together with the view.
        Job job = this.testJob;
        if (job != null) {
            job.cancel(null);
        }
        this.binding = null;
        super.onDestroyView();
    }
}
