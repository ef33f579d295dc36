package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;

/**
 * Suspended state of TunnelForegroundService.abortReconnect. L$0 survives suspension, and label records
 * where execution continues.
 */
public final class ForegroundKeepAliveContinuation extends CoroutineImpl {
    public TunnelForegroundService L$0;
    public Object result;
    public int label;
    public final TunnelForegroundService service;

    public ForegroundKeepAliveContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.service = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelForegroundService.abortReconnect(this.service, null, 0, this);
    }
}
