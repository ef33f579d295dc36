package app.service.coroutine;

import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Suspended state of TunnelForegroundService.connectTunnelConfig. The L$ and Z$ fields keep values across
 * suspension, and label tells the method where to continue.
 */
public final class ForegroundStartContinuation extends CoroutineImpl {
    public Object L$0;
    public TunnelConfig L$1;
    public Mutex L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final TunnelForegroundService owner;

    public ForegroundStartContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.owner = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelForegroundService.connectTunnelConfig(this.owner, null, false, this);
    }
}
