/*
 * Holds values for a resumable SessionManager.startConnection call. When l receives a value, it
 * stores it in result, sets the sign bit of stateBits, and calls startConnection again with itself
 * as the last argument.
 */
package app.tunnel;

public final class ResolveContinuation2 extends q3.c_2 {
    public SessionManager outer;
    public TunnelState stage;
    public String host;
    public boolean secure;
    public Object result;
    public int stateBits;
    public final SessionManager owner;

    public ResolveContinuation2(SessionManager sessionManager, q3.c_2 completion) {
        super(completion);
        this.owner = sessionManager;
    }

    @Override
    public final Object l(Object obj) {
        this.result = obj;
        this.stateBits |= Integer.MIN_VALUE;
        return this.owner.startConnection(null, false, this);
    }
}
