package app.diagnostics;

import com.braroro.app.data.model.AppSettings;

import k3.Unit;

import app.tunnel.TunnelState;

import app.tunnel2.UdpGatewayRuntimeState;

import o3.d_2;

/**
 * kind 0 takes TunnelState, 1 takes AppSettings, and any other kind takes UdpGatewayRuntimeState.
 * The emitted type must match, or the cast fails.
 */
public final class StateUpdater implements m4.g_2 {
    public final int kind;
    public final DiagnosticsFragment host;

    public StateUpdater(DiagnosticsFragment diagnosticsFragment, int kind) {
        this.kind = kind;
        this.host = diagnosticsFragment;
    }

    @Override
    public final Object h(Object obj, d_2 continuation) {
        switch (this.kind) {
            case 0:
                TunnelState tunnelState = (TunnelState) obj;
                DiagnosticsFragment diagnosticsFragment = this.host;
                // Each branch stores its value before refreshing, so refreshStatus always sees the
                // latest of all three states.
                diagnosticsFragment.tunnelState = tunnelState;
                diagnosticsFragment.refreshStatus();
                return Unit.a;
            case 1:
                AppSettings appSettings = (AppSettings) obj;
                DiagnosticsFragment diagnosticsFragment2 = this.host;
                diagnosticsFragment2.appSettings = appSettings;
                diagnosticsFragment2.refreshStatus();
                return Unit.a;
            default:
                UdpGatewayRuntimeState udpGatewayRuntimeState = (UdpGatewayRuntimeState) obj;
                DiagnosticsFragment diagnosticsFragment3 = this.host;
                diagnosticsFragment3.engineState = udpGatewayRuntimeState;
                diagnosticsFragment3.refreshStatus();
                return Unit.a;
        }
    }
}
