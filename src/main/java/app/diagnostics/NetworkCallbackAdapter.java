package app.diagnostics;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.home.HomeFragment;

import g4.CoroutineScopeHolder;

import y0.t_2;

import y3.Intrinsics;

/**
 * kind 0 expects a DiagnosticsFragment target, and any other kind is treated as a HomeFragment. A
 * mismatched pair fails with ClassCastException on the first callback.
 */
public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final t_2 target;

    public NetworkCallbackAdapter(int kind, t_2 hostContext) {
        this.kind = kind;
        this.target = hostContext;
    }

    @Override
    public final void onAvailable(Network network) {
        int kind = this.kind;
        t_2 hostContext = this.target;
        Intrinsics.e(network, "network");
        switch (kind) {
            case 0:
                DiagnosticsFragment diagnosticsFragment = (DiagnosticsFragment) hostContext;
                ConnectivityManager connectivityManager = diagnosticsFragment.connectivityManager;
                if (connectivityManager != null) {
                    // onAvailable carries no capabilities, so they are queried from the manager
                    // here.
                    DiagnosticsFragment.updateNetworkLabel(diagnosticsFragment, network, connectivityManager.getNetworkCapabilities(network));
                    return;
                } else {
                    Intrinsics.h("connectivityManager");
                    // throw null raises a NullPointerException, so a missing manager fails loudly
                    // instead of skipping the update.
                    throw null;
                }
            default:
                CoroutineScopeHolder coroutineScopeHolder = HomeFragment.HTML_TAG_REGEX;
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        int kind = this.kind;
        t_2 hostContext = this.target;
        Intrinsics.e(network, "network");
        switch (kind) {
            case 0:
                Intrinsics.e(networkCapabilities, "capabilities");
                DiagnosticsFragment.updateNetworkLabel((DiagnosticsFragment) hostContext, network, networkCapabilities);
                return;
            default:
                Intrinsics.e(networkCapabilities, "networkCapabilities");
                CoroutineScopeHolder coroutineScopeHolder = HomeFragment.HTML_TAG_REGEX;
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                return;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Only kind 1 reacts here. Diagnostics, and any kind other than 0 or 1, fall through to
        // the default behaviour.
        switch (this.kind) {
            case 1:
                Intrinsics.e(network, "network");
                Intrinsics.e(linkProperties, "linkProperties");
                CoroutineScopeHolder coroutineScopeHolder = HomeFragment.HTML_TAG_REGEX;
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
        t_2 hostContext = this.target;
        Intrinsics.e(network, "network");
        switch (kind) {
            case 0:
                DiagnosticsFragment diagnosticsFragment = (DiagnosticsFragment) hostContext;
                // The entry is dropped even when no activity is available for the redraw below.
                diagnosticsFragment.networkLabels.remove(network);
                Activity activity = diagnosticsFragment.c();
                if (activity != null) {
                    // Network callbacks can arrive off the main thread, so the label refresh is
                    // posted to the UI thread.
                    activity.runOnUiThread(new UiRefreshTask(0, diagnosticsFragment));
                    return;
                }
                return;
            default:
                CoroutineScopeHolder coroutineScopeHolder = HomeFragment.HTML_TAG_REGEX;
                ((HomeFragment) hostContext).scheduleRefresh(3000L);
                return;
        }
    }
}
