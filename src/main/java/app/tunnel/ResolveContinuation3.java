/*
 * Keeps the locals of LoadBalancer2.start across suspension points, including the load-balance
 * group and its primary and fallback configs, and re-enters start when resumed.
 */
package app.tunnel;

import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;
import k3.Result;
import p3.CoroutineSingletons;
import app.coroutine.ContinuationImpl;

public final class ResolveContinuation3 extends ContinuationImpl {
    public TunnelConfig fallbackConfig;
    public Object resumeValue;
    public TunnelConfig primaryConfig;
    public int resumeState;
    public Object resumeValue2;
    public final LoadBalancer2 owner;
    public LoadBalanceGroup loadBalanceGroup;

    public ResolveContinuation3(LoadBalancer2 loadBalancer, ContinuationImpl completion) {
        super(completion);
        this.owner = loadBalancer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue2 = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Calls start again with this object, so it continues from the saved group and configs.
        Object result = this.owner.start(null, null, null, this);
        // The suspension marker is returned unwrapped so the caller can see that start suspended
        // again; any other value is wrapped in a Result.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return new Result(result);
    }
}
