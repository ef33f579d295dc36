/*
 * Suspended state of the refresh method on a TunnelForegroundService. Only the two ints survive
 * suspension, and label marks the resume point.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;
import app.tunnel.SocksHealthProbeTarget;

public final class ForegroundRefreshContinuation extends CoroutineImpl {
    /**
     * No object slot is kept; refresh is resumed on the final service field.
     */
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final TunnelForegroundService service;

    public ForegroundRefreshContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.service = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
        // Re-enters refresh with this object as its continuation.
        return this.service.refresh(this);
    }
}
