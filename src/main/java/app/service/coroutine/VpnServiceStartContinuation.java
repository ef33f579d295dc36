package app.service.coroutine;

import com.braroro.app.service.TunnelVpnService;

import app.coroutine.CoroutineImpl;
import sync.ConnectionHandle;

/**
 * Suspended state of TunnelVpnService.startVpn. The L$ and I$ fields keep values across
 * suspension, and label records where execution continues.
 */
public final class VpnServiceStartContinuation extends CoroutineImpl {
    public TunnelVpnService L$0;
    public String L$1;
    public ConnectionHandle L$2;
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
        // Resumes by calling startVpn again with this object as its continuation.
        return TunnelVpnService.startVpn(this.owner, null, 0, this);
    }
}
