/*
 * Suspend lambda that pings the tunnel manager's current state against PROBE_TARGETS and returns
 * the ping's healthy flag. A mode of 0, 1 or 2 picks the timeout argument. invoke builds a fresh
 * instance through create, bound to the given continuation, and runs it to its result with Unit as
 * the resume value. Modes 0 and 2 pass 20000 when owner.extendedTimeouts is set and 10000
 * otherwise. Mode 1 always passes 10000.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.AppServices;
import app.coroutine.LambdaContinuation;
import app.tunnel.TunnelState;
import app.ui.binding.ResultUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PingProbeLambda extends LambdaContinuation implements Function2 {
    /**
     * Chooses the timeout rule. create maps any value other than 0 or 1 to 2, and invokeSuspend
     * sends it down the default branch.
     */
    public final int mode;
    public final TunnelForegroundService owner;

    /**
     * The arity of 2 matches invoke's two arguments, the scope and the continuation.
     */
    public PingProbeLambda(TunnelForegroundService tunnelForegroundService, Continuation resumableContinuation, int mode) {
        super(2, resumableContinuation);
        this.mode = mode;
        this.owner = tunnelForegroundService;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int mode = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        Continuation resumableContinuation = (Continuation) continuationArg;
        switch (mode) {
            case 0:
                // All three branches are the same. The copy from create, not this instance, does
                // the work, so this instance can be invoked again.
                return ((PingProbeLambda) create(coroutineScope, resumableContinuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PingProbeLambda) create(coroutineScope, resumableContinuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PingProbeLambda) create(coroutineScope, resumableContinuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation resumableContinuation) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                return new PingProbeLambda(this.owner, resumableContinuation, 0);
            case 1:
                return new PingProbeLambda(this.owner, resumableContinuation, 1);
            default:
                return new PingProbeLambda(this.owner, resumableContinuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        // Starts at the extended limit. Branches 0 and 2 lower it to 10000 when extendedTimeouts
        // is false, e.g. extendedTimeouts false gives pingTunnel(state, 10000, PROBE_TARGETS).
        int i = 20000;
        switch (mode) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                TunnelForegroundService tunnelForegroundService = this.owner;
                // The state is read when the lambda runs, not when it is created, so each run
                // probes whatever state the tunnel manager holds at that moment.
                TunnelState s = (TunnelState) AppServices.getTunnelManager().getState().getValue();
                if (!tunnelForegroundService.extendedTimeouts) {
                    i = 10000;
                }
                return tunnelForegroundService.pingTunnel(s, i, TunnelForegroundService.PROBE_TARGETS).healthy;
            case 1:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                // Mode 1 ignores extendedTimeouts and passes 10000 whatever the setting.
                return this.owner.pingTunnel((TunnelState) AppServices.getTunnelManager().getState().getValue(), 10000, TunnelForegroundService.PROBE_TARGETS).healthy;
            default:
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                TunnelForegroundService tunnelForegroundService2 = this.owner;
                TunnelState s2 = (TunnelState) AppServices.getTunnelManager().getState().getValue();
                if (!tunnelForegroundService2.extendedTimeouts) {
                    i = 10000;
                }
                return tunnelForegroundService2.pingTunnel(s2, i, TunnelForegroundService.PROBE_TARGETS).healthy;
        }
    }
}
