/*
 * Suspended state of TunnelForegroundService.resolveNetwork, which keeps one String in L$0 across
 * suspension.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;
import continuations.ResumableContinuation;

public final class ForegroundNetworkContinuation extends CoroutineImpl {
    public String L$0;
    public Object result;
    public int label;

    /**
     * Unlike the other continuations here, no service is stored, because resolveNetwork is called
     * statically without an owner.
     */
    public ForegroundNetworkContinuation(ResumableContinuation resumableContinuation) {
        super(resumableContinuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // The only argument that carries state on re-entry is this object.
        return TunnelForegroundService.resolveNetwork(null, false, null, this);
    }
}
