package app.service.coroutine;

import com.braroro.app.service.TunnelVpnService;

import app.coroutine.CoroutineImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Suspended state of TunnelVpnService.connectTunnel. The L$ and I$ fields keep values across
 * suspension, and label records where execution continues.
 */
public final class VpnServiceStartContinuation extends CoroutineImpl {
    public TunnelVpnService L$0;
    public String L$1;
    public Mutex L$2;
    public int I$0;
    public Object result;
    public int label;
    public final TunnelVpnService owner;

    public VpnServiceStartContinuation(TunnelVpnService tunnelVpnService, CoroutineImpl completion) {
        super(completion);
        this.owner = tunnelVpnService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // Resumes by calling connectTunnel again with this object as its continuation.
        return TunnelVpnService.connectTunnel(this.owner, null, 0, this);
    }
}
