/*
 * Network callback whose kind selects one of three behaviors. Each behavior keeps a network set on
 * owner current and reports through onNetworkEvent. Kind 0 tracks usable networks in
 * activeNetworks and reports only when the set really changes. Kind 1 also updates activeNetworks
 * but reports every default-network event. Kind 2 tracks Wi-Fi networks in wifiNetworks. The
 * boolean returned by Set.add or Set.remove serves as the change test, so a repeated callback for
 * a network already recorded stays silent.
 */
package app.service.coroutine;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.braroro.app.service.TunnelForegroundService;

import java.util.Set;

import app.tunnel.SocksHealthProbeTarget;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Expected to be 0, 1 or 2. onAvailable and onLost treat any other value as 2, while
     * onCapabilitiesChanged sends every kind except 0 and 2 to the base class.
     */
    public final int kind;
    public final TunnelForegroundService owner;

    public TunnelNetworkCallback(TunnelForegroundService tunnelForegroundService, int kind) {
        super();
        this.kind = kind;
        this.owner = tunnelForegroundService;
    }

    @Override
    public final void onAvailable(Network network) {
        int kind = this.kind;
        TunnelForegroundService owner = this.owner;
        Intrinsics.checkNotNullParameter(network, "network");
        switch (kind) {
            case 0: {
                SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                // Short-circuit order matters. add runs only for usable networks, and the event
                // fires only when the network was not already present.
                if (owner.isUsableNetwork(network) && owner.activeNetworks.add(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Network active");
                }
                return;
            }
            case 1: {
                SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                // Unlike kind 0, the event below fires even when the network is unusable or
                // already in the set.
                if (owner.isUsableNetwork(network)) {
                    owner.activeNetworks.add(network);
                }
                TunnelForegroundService.onNetworkEvent(owner, "Default network changed");
                return;
            }
            default: {
                SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                if (owner.isWifiNetwork(network) && owner.wifiNetworks.add(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Wi-Fi network active");
                }
                return;
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        int kind = this.kind;
        TunnelForegroundService owner = this.owner;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
                Set<Network> set = owner.activeNetworks;
                // hasInternet picks add or remove, and that call's result decides whether to
                // report. For example, a network gaining internet that was absent is added and
                // reported, while one already present stays silent.
                if (TunnelForegroundService.hasInternet(networkCapabilities) ? set.add(network) : set.remove(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Network changed");
                }
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
                Set<Network> set = owner.wifiNetworks;
                // A non-VPN Wi-Fi network is added and any other network is removed; only an
                // actual change to wifiNetworks is reported.
                SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                // transport 4 is VPN, transport 1 is Wi-Fi
                if (!networkCapabilities.hasTransport(4) && networkCapabilities.hasTransport(1) ? set.add(network)
                        : set.remove(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Wi-Fi network changed");
                }
                return;
            }
            default:
                // Kind 1 lands here, so capability changes on the default network update neither
                // set and are not reported.
                super.onCapabilitiesChanged(network, networkCapabilities);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        int kind = this.kind;
        TunnelForegroundService owner = this.owner;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                // Only a network this callback had recorded produces an event.
                if (owner.activeNetworks.remove(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Network changed");
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
                // The removal result is ignored; every loss of the default network is reported.
                owner.activeNetworks.remove(network);
                TunnelForegroundService.onNetworkEvent(owner, "Default network changed");
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                if (owner.wifiNetworks.remove(network)) {
                    TunnelForegroundService.onNetworkEvent(owner, "Wi-Fi network changed");
                }
                return;
        }
    }
}
