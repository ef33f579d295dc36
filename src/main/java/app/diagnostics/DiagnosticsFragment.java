/*
 * Shows tunnel, settings, UDP gateway and network status as four text rows. onCreateView finds the
 * rows, then onViewCreated registers a network callback and launches three DiagnosticsCollector
 * coroutines, all tied to the view lifecycle. refreshStatus redraws from the state fields and
 * networkLabels; updateNetworkLabel writes a label and reaches refreshStatus through UiRefreshTask
 * kind 0 on the main thread. onDestroyView unregisters the callback and clears tunnelStatusText,
 * which refreshStatus uses as its has-view check.
 */
package app.diagnostics;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;

import com.braroro.app.R;
import com.braroro.app.data.model.AppSettings;

import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel2.UdpGatewayRuntimeState;

import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The diagnostics view: tunnel state, the stored DNS and UDP gateway settings, the UDP gateway's
 * runtime state and one label per network. StateUpdater feeds the three states (collected by
 * DiagnosticsCollector), NetworkCallbackAdapter kind 0 the network labels.
 */
public final class DiagnosticsFragment extends Fragment {
    /**
     * Null until a state arrives; refreshStatus then reads it as DISCONNECTED and shows the
     * standby text.
     */
    public TunnelState tunnelState;
    /**
     * While this or engineState is null, refreshStatus leaves the matching row's text as it was.
     */
    public AppSettings appSettings;
    public UdpGatewayRuntimeState engineState;
    public ConnectivityManager connectivityManager;
    /** Network to its label, in the order the networks were first seen. */
    public final LinkedHashMap networkLabels = new LinkedHashMap();
    public NetworkCallbackAdapter networkCallback;
    public TextView tunnelStatusText;
    public TextView settingsStatusText;
    public TextView udpGatewayStatusText;
    public TextView networksText;

    /**
     * Looks up the string, then passes the last argument on as the colour resource to
     * setStatusText.
     */
    public static void setTextFromResource(DiagnosticsFragment fragment, int stringRes, String resName, TextView statusColor, int viewId) {
        String value = fragment.getString(stringRes);
        Intrinsics.checkNotNullExpressionValue(value, resName);
        DiagnosticsFragment self = fragment;
        String value2 = value;
        TextView view = statusColor;
        self.setStatusText(view, value2, viewId);
    }

    /** Stores the label of one network and redraws on the main thread. */
    public static void updateNetworkLabel(DiagnosticsFragment fragment, Network network, NetworkCapabilities capabilities) {
        int label;
        // No capabilities means nothing is stored, so the network keeps any label it already had.
        if (capabilities == null) {
            return;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            label = R.string.net_vpn_active;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            label = R.string.net_wifi;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            label = R.string.net_cellular;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            label = R.string.net_ethernet;
        } else {
            label = R.string.net_unavailable;
        }
        Activity activity = fragment.getActivity();
        // A fragment with no activity drops the update, since runOnUiThread needs one.
        if (activity != null) {
            String text = fragment.getString(label);
            activity.runOnUiThread(() -> {
                // The map is written only on the main thread, the same thread refreshStatus reads
                // it on; a network seen again has its label replaced but keeps its place.
                fragment.networkLabels.put(network, text);
                new UiRefreshTask(0, fragment).run();
            });
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostics, container, false);
        tunnelStatusText = view.findViewById(R.id.tunnelStatusText);
        settingsStatusText = view.findViewById(R.id.settingsStatusText);
        udpGatewayStatusText = view.findViewById(R.id.udpGatewayStatusText);
        networksText = view.findViewById(R.id.networksText);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        connectivityManager = requireContext().getSystemService(ConnectivityManager.class);
        networkCallback = new NetworkCallbackAdapter(0, this);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        // The three collectors of SuspendTask kind 0, in the view's lifecycle scope.
        for (int kind = 0; kind < 3; kind++) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, new DiagnosticsCollector(this, null, kind));
        }
        // Draws at once, so standby and "unavailable" show before any collector or callback has
        // delivered.
        refreshStatus();
    }

    @Override
    public final void onDestroyView() {
        // Both checks are needed because onViewCreated may not have run before the view is
        // destroyed.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        // Later posted redraws then return early; the other three text views are not cleared but
        // cannot be reached once this one is null.
        tunnelStatusText = null;
        super.onDestroyView();
    }

    /**
     * requireContext throws if the fragment is detached, so this runs only while attached.
     */
    public final void setStatusText(TextView view, String text, int colorRes) {
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
    }

    /** Redraws every row from the latest states; does nothing without a view. */
    public final void refreshStatus() {
        if (tunnelStatusText == null) {
            return;
        }
        // For example, a null state or DISCONNECTED falls to the last branch and gives the muted
        // standby text.
        ConnectionState status = tunnelState != null ? tunnelState.status : ConnectionState.DISCONNECTED;
        if (status == ConnectionState.CONNECTED) {
            setTextFromResource(this, R.string.status_connected, "getString(...)", tunnelStatusText, R.color.green);
        } else if (status == ConnectionState.CONNECTING || status == ConnectionState.RECONNECTING) {
            setTextFromResource(this, R.string.diagnostics_preparing_connection_short, "getString(...)", tunnelStatusText, R.color.amber);
        } else if (status == ConnectionState.FAILED) {
            setTextFromResource(this, R.string.status_failed, "getString(...)", tunnelStatusText, R.color.red);
        } else {
            setTextFromResource(this, R.string.diagnostics_standby, "getString(...)", tunnelStatusText, R.color.muted);
        }
        if (appSettings != null) {
            // Limit -1 means no truncation; two servers are shown as "first, second".
            String dns = appSettings.getDnsEnabled()
                    ? CollectionsKt.joinToString(appSettings.effectiveDnsServers(), ", ", "", "", -1, "...", null)
                    : getString(R.string.diagnostics_off);
            // Shows host and ports joined by a colon, or the "off" text when the gateway is
            // disabled.
            String udpgw = appSettings.getUdpGatewayEnabled()
                    ? appSettings.getUdpGatewayHost() + ":" + appSettings.getUdpGatewayPorts()
                    : getString(R.string.diagnostics_off);
            settingsStatusText.setText(getString(R.string.diagnostics_settings_format, dns, udpgw));
        }
        if (engineState != null) {
            // A null status prints "-" and a null endpoint prints nothing.
            udpGatewayStatusText.setText(getString(R.string.diagnostics_udpgw_format,
                    engineState.status != null ? engineState.status.name() : "-",
                    engineState.endpoint != null ? engineState.endpoint : ""));
        }
        // One label per line in first-seen order; an empty map shows the "unavailable" text
        // instead.
        networksText.setText(networkLabels.isEmpty() ? getString(R.string.net_unavailable)
                : CollectionsKt.joinToString(networkLabels.values(), "\n", "", "", -1, "...", null));
    }
}
