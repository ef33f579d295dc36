/*
 * A Flow that, when collected, collects the given CatchingFlow through a PayloadFlowCollector
 * built from the caller's collector and the template store.
 */
package app.data.store;

import flows.CatchingFlow;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class PayloadFlowCollectorImpl implements Flow {
    /**
     * Picks the mode passed to PayloadFlowCollector: 0 gives mode 0 and every other value gives
     * mode 1, so variant 2 behaves like variant 1.
     */
    public final int variant;
    public final CatchingFlow downstream;
    public final PayloadTemplateStore store;

    public PayloadFlowCollectorImpl(CatchingFlow catchingFlow, PayloadTemplateStore payloadTemplateStore, int i) {
        this.variant = i;
        this.downstream = catchingFlow;
        this.store = payloadTemplateStore;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        switch (this.variant) {
            case 0:
                Object p = this.downstream.collect(new PayloadFlowCollector(0, collector, this.store), continuation);
                // The suspended marker is passed up unchanged so the caller suspends too; any
                // other result becomes Unit.
                return p == CoroutineSingletons.COROUTINE_SUSPENDED ? p : Unit.INSTANCE;
            default:
                Object p2 = this.downstream.collect(new PayloadFlowCollector(1, collector, this.store), continuation);
                return p2 == CoroutineSingletons.COROUTINE_SUSPENDED ? p2 : Unit.INSTANCE;
        }
    }
}
