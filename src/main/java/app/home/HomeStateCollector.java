/*
 * Collects three flows for HomeFragment, with kind choosing which: kind 0 takes the config list,
 * kind 1 the load-balance group list, and any other kind the tunnel state. The list kinds copy new
 * items into the fragment's own lists, set a loaded flag and refresh the config button. The state
 * kind stores the state, syncs the spinner and renders the state.
 */
package app.home;

import app.tunnel.TunnelState;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

import java.util.List;

public final class HomeStateCollector implements FlowCollector {
    public final int kind;
    public final HomeFragment home;

    public HomeStateCollector(HomeFragment homeFragment, int kind) {
        this.kind = kind;
        this.home = homeFragment;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                HomeFragment fragment = this.home;
                // Copying in place keeps the fragment's list object, and the equality check skips
                // identical emissions; it also stops clear from emptying the incoming list when
                // both are the same object.
                if (!Intrinsics.areEqual(list, fragment.configs)) {
                    fragment.configs.clear();
                    fragment.configs.addAll(list);
                }
                fragment.viewCreated = true;
                HomeFragment.refreshConfigButton(fragment);
                return Unit.INSTANCE;
            case 1:
                List list2 = (List) obj;
                HomeFragment fragment2 = this.home;
                if (!Intrinsics.areEqual(list2, fragment2.loadBalanceGroups)) {
                    fragment2.loadBalanceGroups.clear();
                    fragment2.loadBalanceGroups.addAll(list2);
                }
                fragment2.dataLoaded = true;
                HomeFragment.refreshConfigButton(fragment2);
                return Unit.INSTANCE;
            default:
                TunnelState tunnelState = (TunnelState) obj;
                HomeFragment fragment3 = this.home;
                fragment3.status = tunnelState;
                fragment3.syncSpinnerSelection();
                fragment3.renderStatus(tunnelState);
                return Unit.INSTANCE;
        }
    }
}
