/*
 * Receives connectivity callbacks and forwards each one to one of two fragments, chosen by an
 * integer kind fixed at construction. Kind 0 keeps a DiagnosticsFragment's per-network labels
 * current: it adds or refreshes an entry on availability and capability changes, and removes it on
 * loss. Every other kind casts the target to HomeFragment and calls scheduleRefresh(3000L), except
 * for link-property changes, which only kind 1 handles. The kind and the target's real class must
 * agree, or the cast fails at the first callback.
 */
package app.diagnostics;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.home.HomeFragment;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    /**
     * Kind 0 treats target as a DiagnosticsFragment. Any other value treats it as a HomeFragment,
     * so kind 0 with a HomeFragment target throws ClassCastException.
     */
    public final int kind;
    public final Fragment target;

    public NetworkCallbackAdapter(int kind, Fragment hostContext) {
        this.kind = kind;
        this.target = hostContext;
    }

    @Override
    public final void onAvailable(Network network) {
        int kind = this.kind;
        Fragment hostContext = this.target;
        Intrinsics.checkNotNullParameter(network, "network");
        switch (kind) {
            case 0:
                DiagnosticsFragment diagnosticsFragment = (DiagnosticsFragment) hostContext;
                ConnectivityManager connectivityManager = diagnosticsFragment.connectivityManager;
                if (connectivityManager != null) {
                    // On availability the capabilities are fetched from the manager rather than
                    // passed in, and they can be null if the network has already gone.
                    DiagnosticsFragment.updateNetworkLabel(diagnosticsFragment, network, connectivityManager.getNetworkCapabilities(network));
                    return;
                } else {
                    // The call above always throws, so the network manager must be assigned before
                    // this callback is registered. The following throw null only closes the branch
                    // for Java's flow rules.
                    Intrinsics.throwUninitializedPropertyAccessException("connectivityManager");
                    throw null;
                }
            default:
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        int kind = this.kind;
        Fragment hostContext = this.target;
        Intrinsics.checkNotNullParameter(network, "network");
        switch (kind) {
            case 0:
                // Only the diagnostics branch checks the capabilities under the label
                // "capabilities". The home branch uses the parameter name instead.
                Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
                DiagnosticsFragment.updateNetworkLabel((DiagnosticsFragment) hostContext, network, networkCapabilities);
                return;
            default:
                Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                return;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Kind 0 and any kind other than 1 ignore link-property changes by deferring to the base
        // callback.
        switch (this.kind) {
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
                ((HomeFragment) this.target).scheduleRefresh(3000L);
                return;
            default:
                super.onLinkPropertiesChanged(network, linkProperties);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        int kind = this.kind;
        Fragment hostContext = this.target;
        Intrinsics.checkNotNullParameter(network, "network");
        switch (kind) {
            case 0:
                DiagnosticsFragment diagnosticsFragment = (DiagnosticsFragment) hostContext;
                // getActivity() returns null once the fragment is detached. That is why the
                // removal has a fallback path below.
                Activity activity = diagnosticsFragment.getActivity();
                if (activity != null) {
                    // Network callbacks can arrive off the main thread, so the entry is dropped and
                    // the labels redrawn on the UI thread, which reads the map.
                    activity.runOnUiThread(() -> {
                        diagnosticsFragment.networkLabels.remove(network);
                        // UiRefreshTask kind 0 is built fresh for each loss and run inline, since
                        // this lambda already runs on the UI thread.
                        new UiRefreshTask(0, diagnosticsFragment).run();
                    });
                    return;
                }
                // With no activity nothing redraws, so the entry is dropped here.
                diagnosticsFragment.networkLabels.remove(network);
                return;
            default:
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                // Lost networks on the home side are not tracked individually; a refresh is
                // scheduled like any other event.
                return;
        }
    }
}
