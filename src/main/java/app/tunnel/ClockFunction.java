/*
 * Singleton Kotlin function reference to System.currentTimeMillis, so code that takes a
 * no-argument function can read the wall clock; each invoke returns the current epoch milliseconds
 * boxed as a Long.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ClockFunction extends FunctionReferenceImpl implements Function0 {
    public static final ClockFunction INSTANCE = new ClockFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public ClockFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
