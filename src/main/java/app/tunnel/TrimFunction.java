package app.tunnel;

import x3.Function1;
import y3.FunctionReferenceImpl;
import y3.Intrinsics;

public final class TrimFunction extends FunctionReferenceImpl implements Function1 {
    /**
     * Arity 1 matches invoke's single String argument. A null argument throws instead of being
     * trimmed.
     */
    public static final TrimFunction INSTANCE = new TrimFunction(1, g4.p_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object p0) {
        String it = (String) p0;
        Intrinsics.checkNotNullParameter(it, "p0");
        return g4.p_2.N0(it).toString();
    }

    public TrimFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
