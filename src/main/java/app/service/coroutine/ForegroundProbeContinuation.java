package app.service.coroutine;

import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;

import app.coroutine.CoroutineImpl;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel2.TunnelResult;

/**
 * Suspended state of connectConfig on owner. The L$ and Z$ fields hold the config, job state and
 * flag across suspension, and label marks the resume point.
 */
public final class ForegroundProbeContinuation extends CoroutineImpl {
    public Object L$0;
    public TunnelConfig L$1;
    public TunnelResult L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final TunnelForegroundService owner;

    public ForegroundProbeContinuation(TunnelForegroundService tunnelForegroundService, CoroutineImpl completion) {
        super(completion);
        this.owner = tunnelForegroundService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
        return this.owner.connectConfig(null, false, this);
    }
}
