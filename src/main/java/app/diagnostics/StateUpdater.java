/*
 * Collects values from Kotlin flows into a DiagnosticsFragment: each emitted value is stored in
 * one of the fragment's state fields and the status display is then recomputed. One collector is
 * built per stream, and its kind decides both the expected value type and the field it writes.
 */
package app.diagnostics;

import com.braroro.app.data.model.AppSettings;

import kotlin.Unit;

import app.tunnel.TunnelState;

import app.tunnel2.UdpGatewayRuntimeState;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class StateUpdater implements FlowCollector {
    public final int kind;
    public final DiagnosticsFragment host;

    public StateUpdater(DiagnosticsFragment diagnosticsFragment, int kind) {
        this.kind = kind;
        this.host = diagnosticsFragment;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // Kind 0 expects TunnelState and kind 1 expects AppSettings. Any other kind treats the
        // value as UdpGatewayRuntimeState, so a mismatched flow throws ClassCastException.
        switch (this.kind) {
            case 0:
                TunnelState tunnelState = (TunnelState) obj;
                DiagnosticsFragment diagnosticsFragment = this.host;
                diagnosticsFragment.tunnelState = tunnelState;
                // The field is assigned before refreshStatus so that the refresh reads the new
                // value alongside the others.
                diagnosticsFragment.refreshStatus();
                // Returns Unit without suspending, so the continuation is never used.
                return Unit.INSTANCE;
            case 1:
                AppSettings appSettings = (AppSettings) obj;
                DiagnosticsFragment diagnosticsFragment2 = this.host;
                diagnosticsFragment2.appSettings = appSettings;
                diagnosticsFragment2.refreshStatus();
                return Unit.INSTANCE;
            default:
                UdpGatewayRuntimeState udpGatewayRuntimeState = (UdpGatewayRuntimeState) obj;
                DiagnosticsFragment diagnosticsFragment3 = this.host;
                diagnosticsFragment3.engineState = udpGatewayRuntimeState;
                diagnosticsFragment3.refreshStatus();
                return Unit.INSTANCE;
        }
    }
}
