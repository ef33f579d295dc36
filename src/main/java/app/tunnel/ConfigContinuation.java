package app.tunnel;

/** Continuation state for {@link TunnelSharer#stopSharing}. */
public final class ConfigContinuation extends q3.c_2 {
    public TunnelSharer L$0;
    public y3.o_2 L$1;
    public r4.c_2 L$2;
    public final TunnelSharer this$0;
    public int label;
    public Object result;

    public ConfigContinuation(TunnelSharer $receiver, q3.c_2 completion) {
        super(completion);
        this.this$0 = $receiver;
    }

    @Override
    public final Object l(Object $result) {
        this.result = $result;
        // Setting the top bit of label tells stopSharing this call resumes an existing
        // continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.stopSharing(this);
    }
}
