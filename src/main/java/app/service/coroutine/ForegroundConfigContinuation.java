package app.service.coroutine;

import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;

/**
 * Suspended state of TunnelForegroundService.connectLoadBalance. Four saved objects, the config and a
 * flag survive suspension, and label marks the resume point.
 */
public final class ForegroundConfigContinuation extends CoroutineImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public TunnelConfig L$4;
    public boolean Z$0;
    public Object result;
    public int label;
    public final TunnelForegroundService owner;

    public ForegroundConfigContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.owner = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelForegroundService.connectLoadBalance(this.owner, null, false, this);
    }
}
