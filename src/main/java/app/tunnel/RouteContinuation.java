/*
 * Saved state of a suspended startSharing call: L$0 to L$2 hold values across the suspension,
 * label the resume point, and result the value passed back in.
 */
package app.tunnel;

/** Continuation state for {@link TunnelSharer#startSharing}. */
public final class RouteContinuation extends q3.c_2 {
    public TunnelSharer L$0;
    public TunnelSharer L$1;
    public r4.c_2 L$2;
    public final TunnelSharer this$0;
    public int label;
    public Object result;

    public RouteContinuation(TunnelSharer $receiver, q3.c_2 completion) {
        super(completion);
        this.this$0 = $receiver;
    }

    @Override
    public final Object l(Object $result) {
        Object object;
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        object = this.this$0.startSharing(this);
        // A COROUTINE_SUSPENDED return passes through unchanged; any other result is wrapped in
        // k3.h_2 before returning.
        return object == p3.a_2.COROUTINE_SUSPENDED ? object : new k3.h_2(object);
    }
}
