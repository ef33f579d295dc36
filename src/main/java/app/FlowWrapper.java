/*
 * Flow that wraps an upstream flow. collect sends upstream values to the caller's collector
 * through a MappingCollector, using mode 1 when kind is 0 and mode 2 for any other kind.
 */
package app;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.Unit;

import store.MappingCollector;

public final class FlowWrapper implements Flow {
    public final int kind;
    public final Flow upstream;

    /**
     * kind is fixed at construction, so every collect call on one wrapper uses the same mapping
     * mode.
     */
    public FlowWrapper(Flow flow, int kind) {
        this.kind = kind;
        this.upstream = flow;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        switch (this.kind) {
            case 0:
                MappingCollector mapped = new MappingCollector((FlowCollector) collector, 1);
                Object result = this.upstream.collect(mapped, continuation);
                // The suspension marker is passed back unchanged so the caller suspends, and a
                // finished collection is reported as Unit.
                Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                if (result != suspended) {
                    result = Unit.INSTANCE;
                }

                return result == suspended ? result : Unit.INSTANCE;
            // Same steps as case 0; only the mode given to MappingCollector differs.
            default:
                MappingCollector mappedOther = new MappingCollector((FlowCollector) collector, 2);
                Object otherResult = this.upstream.collect(mappedOther, continuation);
                Object suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
                if (otherResult != suspendedMarker) {
                    otherResult = Unit.INSTANCE;
                }

                return otherResult == suspendedMarker ? otherResult : Unit.INSTANCE;
        }
    }
}
