/*
 * Suspended state of TunnelForegroundService.runJob. L$0 and name keep values across a suspension,
 * result takes the resumed value, and label records the resume point.
 */
package app.service.coroutine;

import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;

public final class ForegroundJobContinuation extends CoroutineImpl {
    public TunnelForegroundService L$0;
    public String name;
    public Object result;
    public int label;
    public final TunnelForegroundService service;

    public ForegroundJobContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.service = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // Re-enters runJob with this object as its continuation, handing back the saved fields and
        // the flagged label.
        return TunnelForegroundService.runJob(this.service, this);
    }
}
