/*
 * Suspended state of TunnelForegroundService.runLoop. L$0 and the two longs J$0 and J$1 survive a
 * suspension, and label records where the loop continues.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;

public final class ForegroundLoopContinuation extends CoroutineImpl {
    public TunnelForegroundService L$0;
    /**
     * Two long values kept across suspension; they are read and written only by runLoop, not here.
     */
    public long J$0;
    public long J$1;
    public Object result;
    public int label;
    public final TunnelForegroundService service;

    public ForegroundLoopContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.service = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelForegroundService.runLoop(this.service, this);
    }
}
