/*
 * Holds the saved state of a suspended stopSharing call: L$0 to L$2 keep the sharer, a boolean
 * flag and a mutex across the suspension, label records the resume point, and invokeSuspend
 * re-enters stopSharing with this object.
 */
package app.tunnel;

/** Continuation state for {@link TunnelSharer#stopSharing}. */
public final class ConfigContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public TunnelSharer L$0;
    public kotlin.jvm.internal.Ref.BooleanRef L$1;
    public kotlinx.coroutines.sync.Mutex L$2;
    public final TunnelSharer this$0;
    public int label;
    public Object result;

    public ConfigContinuation(TunnelSharer $receiver, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.stopSharing(this);
    }
}
