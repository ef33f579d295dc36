package app.service.coroutine;

import com.braroro.app.service.TunnelVpnService;

import app.coroutine.CoroutineImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Suspended state of TunnelVpnService.connectTunnelWithOptions. Six objects, three flags and two ints survive
 * suspension, and label marks the resume point.
 */
public final class BuildExportCoroutine extends CoroutineImpl {
    public TunnelVpnService L$0;
    public String L$1;
    public String L$2;
    public String L$3;
    public String L$4;
    public String L$5;
    public Mutex L$6;
    public boolean Z$0;
    public boolean Z$1;
    public boolean Z$2;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final TunnelVpnService service;

    public BuildExportCoroutine(TunnelVpnService tunnelVpnService, CoroutineImpl completion) {
        super(completion);
        this.service = tunnelVpnService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return TunnelVpnService.connectTunnelWithOptions(this.service, null, false, null, 0, null, null, null, false, false, 0, this);
    }
}
