/*
 * Suspend lambda bound to one TunnelState that pings it against PROBE_TARGETS. Mode 0 returns the
 * ping's healthy flag. It passes 16000 when owner.extendedTimeouts is set and 8000 otherwise. Mode
 * 1 pings with 3000, drops the result and yields Unit. invoke makes a fresh instance through
 * create, which copies owner, target and mode, and runs it once with Unit.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.LambdaContinuation;
import app.tunnel.TunnelState;
import app.ui.binding.ResultUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PingRetryLambda extends LambdaContinuation implements Function2 {
    public final int mode;
    public final TunnelForegroundService owner;
    /**
     * Fixed when the lambda is built. PingProbeLambda, by contrast, reads the tunnel manager's
     * state each time it runs.
     */
    public final TunnelState target;

    public PingRetryLambda(TunnelForegroundService tunnelForegroundService, TunnelState state, Continuation resumableContinuation, int mode) {
        super(2, resumableContinuation);
        this.mode = mode;
        this.owner = tunnelForegroundService;
        this.target = state;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int mode = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        Continuation resumableContinuation = (Continuation) continuationArg;
        switch (mode) {
            case 0:
                return ((PingRetryLambda) create(coroutineScope, resumableContinuation)).invokeSuspend(Unit.INSTANCE);
            default:
                // For mode 1, invoke returns Unit itself rather than forwarding invokeSuspend's
                // value; both are Unit in this branch.
                PingRetryLambda lambda = (PingRetryLambda) create(coroutineScope, resumableContinuation);
                Unit unit = Unit.INSTANCE;
                lambda.invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Continuation create(Object value, Continuation resumableContinuation) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                return new PingRetryLambda(this.owner, this.target, resumableContinuation, 0);
            default:
                // Any mode other than 0 becomes 1, so the copy always takes one of the two shown
                // branches.
                return new PingRetryLambda(this.owner, this.target, resumableContinuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.mode) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                TunnelForegroundService tunnelForegroundService = this.owner;
                // e.g. extendedTimeouts true gives pingTunnel(target, 16000, PROBE_TARGETS), twice
                // the 8000 used otherwise.
                return tunnelForegroundService.pingTunnel(this.target, tunnelForegroundService.extendedTimeouts ? 16000 : 8000, TunnelForegroundService.PROBE_TARGETS).healthy;
            default:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                // The ping's result is discarded; this branch completes with Unit whether the ping
                // was healthy or not.
                this.owner.pingTunnel(this.target, 3000, TunnelForegroundService.PROBE_TARGETS);
                return Unit.INSTANCE;
        }
    }
}
