/*
 * Receives values from four flows and stores each one into the matching LoadBalanceFragment field
 * before redrawing the fragment. kind picks which flow this collector serves, so one instance is
 * needed per flow.
 */
package app.tunnel.ui;

import java.util.List;

import app.tunnel.LoadBalanceState;
import app.tunnel.TunnelState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class ConfigListCollector implements FlowCollector {
    public final int kind;
    public final LoadBalanceFragment fragment;

    public ConfigListCollector(LoadBalanceFragment loadBalanceFragment, int kind) {
        this.kind = kind;
        this.fragment = loadBalanceFragment;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object value, Continuation continuation) {
        // Kinds 0 and 1 change only list data, so they just re-render the groups. Kind 2 and every
        // other kind change connection state, so the live panel is refreshed before the groups are
        // redrawn. Each branch returns Unit without suspending, and a value of the wrong type
        // fails the cast.
        switch (this.kind) {
            case 0:
                this.fragment.groups = (List) value;
                LoadBalanceFragment.renderGroups(this.fragment);
                return Unit.INSTANCE;
            case 1:
                this.fragment.profiles = (List) value;
                LoadBalanceFragment.renderGroups(this.fragment);
                return Unit.INSTANCE;
            case 2:
                this.fragment.tunnelState = (TunnelState) value;
                LoadBalanceFragment.updateLivePanel(this.fragment);
                LoadBalanceFragment.renderGroups(this.fragment);
                return Unit.INSTANCE;
            default:
                this.fragment.balanceState = (LoadBalanceState) value;
                LoadBalanceFragment.updateLivePanel(this.fragment);
                LoadBalanceFragment.renderGroups(this.fragment);
                return Unit.INSTANCE;
        }
    }
}
