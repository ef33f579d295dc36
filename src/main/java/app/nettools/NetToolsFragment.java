package app.nettools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.m0_2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;

import app.tunnel.ui.SuspendActionContinuation;

import j4.g1_2;
import j4.x_2;
import j4.z0_2;

import java.util.List;
import java.util.Locale;

import l3.h_2;
import l3.p_2;

import app.tunnel.NetworkProbeTarget;
import app.tunnel.NetworkSnapshot;

import app.ui.binding2.ListItemBinding;

import app.util.AndroidUtils;

import y0.t_2;

import y3.j;

/**
 * Shows the current network details and runs reachability tests against a config's
 * endpoint or a manually entered host and port.
 */
public final class NetToolsFragment extends t_2 {
    /**
     * Null outside the view's lifetime; set in s and cleared in t.
     */
    public ListItemBinding binding;
    public TunnelConfig selectedConfig;
    /**
     * At most one test is tracked; it is replaced in runEndpointTest and released in t.
     */
    public g1_2 testJob;
    public List configs = p_2.b;

    @Override
    public final void A(View view, Bundle bundle) {
        j.e(view, "view");
        // Action codes must match NetToolsClickListener: 0 refresh, 1 selected-config test, 2
        // manual test.
        getBinding().confirmButton.setOnClickListener(new NetToolsClickListener(this, 0));
        getBinding().cancelButton.setOnClickListener(new NetToolsClickListener(this, 1));
        getBinding().deleteButton.setOnClickListener(new NetToolsClickListener(this, 2));
        getBinding().dropdownMenu.setOnItemClickListener(new ConfigItemClickListener(this));
        x_2.m(m0_2.e(m()), null, null, new StartupTask(this, null, 1), 3);
        refreshNetworkDetails();
    }

    /**
     * Throws when called before s or after t.
     */
    public final ListItemBinding getBinding() {
        ListItemBinding listItemBinding = this.binding;
        if (listItemBinding != null) {
            return listItemBinding;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    public final void refreshNetworkDetails() {
        String k;
        TextView textView = getBinding().errorText;
        NetworkSnapshot networkState = AndroidUtils.getNetworkState(F());
        // An "Unavailable" transport shows a single message instead of the details.
        boolean equals = networkState.transport.equals("Unavailable");
        String str = networkState.transport;
        if (equals) {
            k = k(R.string.nettools_no_physical_network);
            j.d(k, "getString(...)");
        } else {
            StringBuilder sb2 = new StringBuilder();
            // Localize the known transport names; others are shown as they are.
            switch (str.hashCode()) {
                case -1354714121:
                    if (str.equals("Ethernet")) {
                        str = k(R.string.net_ethernet);
                        j.d(str, "getString(...)");
                        break;
                    }
                    break;
                case -851952246:
                    if (str.equals("Cellular")) {
                        str = k(R.string.net_cellular);
                        j.d(str, "getString(...)");
                        break;
                    }
                    break;
                case 83519902:
                    if (str.equals("Wi-Fi")) {
                        str = k(R.string.net_wifi);
                        j.d(str, "getString(...)");
                        break;
                    }
                    break;
            }
            sb2.append(l(R.string.nettools_transport_format, str)).append('\n');
            String k2 = k(networkState.validated ? R.string.nettools_passed : R.string.nettools_not_confirmed);
            j.b(k2);
            sb2.append(l(R.string.nettools_internet_validation_format, k2)).append('\n');
            String k3 = k(networkState.metered ? R.string.nettools_yes : R.string.nettools_no);
            j.b(k3);
            sb2.append(l(R.string.nettools_metered_format, k3)).append('\n');
            String str2 = networkState.interfaceName;
            // Missing values are shown as "-" so every line keeps its label.
            if (str2 == null) {
                str2 = "-";
            }
            sb2.append(l(R.string.nettools_interface_format, str2)).append('\n');
            String k0 = h_2.k0(networkState.localAddresses, null, null, null, null, 63);
            if (g4.p_2.s0(k0)) {
                k0 = "-";
            }
            sb2.append(l(R.string.nettools_local_address_format, k0)).append('\n');
            String k02 = h_2.k0(networkState.dnsServers, null, null, null, null, 63);
            if (g4.p_2.s0(k02)) {
                k02 = "-";
            }
            sb2.append(l(R.string.nettools_system_dns_format, k02)).append('\n');
            String privateDnsServer = networkState.privateDnsServer;
            // No private DNS server is shown as the system default.
            if (privateDnsServer == null) {
                privateDnsServer = k(R.string.nettools_system_default);
                j.d(privateDnsServer, "getString(...)");
            }
            sb2.append(l(R.string.nettools_private_dns_format, privateDnsServer)).append('\n');
            String mtuText = "-";
            Integer num = networkState.mtu;
            if (num != null) {
                String mtuValue = num.toString();
                if (mtuValue != null) {
                    mtuText = mtuValue;
                }
            }
            // The last line has no trailing newline.
            sb2.append(l(R.string.nettools_mtu_format, mtuText));
            k = sb2.toString();
            j.d(k, "toString(...)");
        }
        textView.setText(k);
    }

    /**
     * Disables the two test buttons and shows a muted "testing" message before starting the job.
     * The label is lowercased with Locale.ROOT so the text does not depend on the device locale.
     */
    public final void runEndpointTest(NetworkProbeTarget networkProbeTarget, TextView textView) {
        z0_2 job = this.testJob;
        if (job != null) {
            // Any earlier test job gets b(null) before the new job replaces it in testJob.
            job.b(null);
        }
        getBinding().deleteButton.setEnabled(false);
        getBinding().cancelButton.setEnabled(false);
        Object[] objArr = new Object[1];
        String str = networkProbeTarget.label;
        String lowerCase = str.toLowerCase(Locale.ROOT);
        j.d(lowerCase, "toLowerCase(...)");
        objArr[0] = lowerCase;
        String l = l(R.string.nettools_testing_format, objArr);
        j.d(l, "getString(...)");
        showResult(textView, l, null);
        this.testJob = x_2.m(m0_2.e(m()), null, null, new SuspendActionContinuation(networkProbeTarget, this, textView, null, 1), 3);
    }

    /**
     * TRUE shows green, FALSE red, null muted; setVisibility(0) makes the view VISIBLE.
     */
    public final void showResult(TextView textView, String str, Boolean bool) {
        int colorRes;
        textView.setVisibility(0);
        textView.setText(str);
        Context context = F();
        if (j.a(bool, Boolean.TRUE)) {
            colorRes = R.color.green;
        } else if (j.a(bool, Boolean.FALSE)) {
            colorRes = R.color.red;
        } else {
            if (bool != null) {
                throw new i1.c_2();
            }
            colorRes = R.color.muted;
        }
        textView.setTextColor(v.b_2.a(context, colorRes));
    }

    @Override
    public final View s(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.fragment_network_tools, viewGroup, false);
        // i always holds the id being looked up, so the exception names the first missing view.
        int i = R.id.configSelector;
        MaterialAutoCompleteTextView materialAutoCompleteTextView = (MaterialAutoCompleteTextView) i2.h_2.p(inflate, R.id.configSelector);
        if (materialAutoCompleteTextView != null) {
            i = R.id.configTestResultText;
            TextView textView = (TextView) i2.h_2.p(inflate, R.id.configTestResultText);
            if (textView != null) {
                i = R.id.manualHostInput;
                TextInputEditText textInputEditText = (TextInputEditText) i2.h_2.p(inflate, R.id.manualHostInput);
                if (textInputEditText != null) {
                    i = R.id.manualPortInput;
                    TextInputEditText textInputEditText2 = (TextInputEditText) i2.h_2.p(inflate, R.id.manualPortInput);
                    if (textInputEditText2 != null) {
                        i = R.id.manualTestResultText;
                        TextView textView2 = (TextView) i2.h_2.p(inflate, R.id.manualTestResultText);
                        if (textView2 != null) {
                            i = R.id.networkDetailsText;
                            TextView textView3 = (TextView) i2.h_2.p(inflate, R.id.networkDetailsText);
                            if (textView3 != null) {
                                i = R.id.refreshNetworkButton;
                                MaterialButton materialButton = (MaterialButton) i2.h_2.p(inflate, R.id.refreshNetworkButton);
                                if (materialButton != null) {
                                    i = R.id.runConfigTestButton;
                                    MaterialButton materialButton2 = (MaterialButton) i2.h_2.p(inflate, R.id.runConfigTestButton);
                                    if (materialButton2 != null) {
                                        i = R.id.runManualTestButton;
                                        MaterialButton materialButton3 = (MaterialButton) i2.h_2.p(inflate, R.id.runManualTestButton);
                                        if (materialButton3 != null) {
                                            // Arguments are passed in a fixed order;
                                            // ListItemBinding fields depend on it.
                                            this.binding = new ListItemBinding((ScrollView) inflate, materialAutoCompleteTextView, textView, textInputEditText, textInputEditText2, textView2, textView3, materialButton, materialButton2, materialButton3);
                                            ScrollView scrollView = getBinding().rootScroll;
                                            j.d(scrollView, "getRoot(...)");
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
        // Reached only if one of the required views is absent from the layout.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override
    public final void t() {
        z0_2 job = this.testJob;
        if (job != null) {
            job.b(null);
        }
        // Dropping the binding makes getBinding throw from here on, so nothing holds the views
        // after this.
        this.binding = null;
        this.K = true;
    }
}
