package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;

/**
 * Suspended state of TunnelForegroundService.connectLanClient. The L$ and Z$ fields survive suspension,
 * and label marks where to continue.
 */
public final class ForegroundBindContinuation extends CoroutineImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final TunnelForegroundService owner;

    public ForegroundBindContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.owner = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelForegroundService.connectLanClient(this.owner, null, false, this);
    }
}
