/*
 * Singleton function reference to Kotlin's String trim, usable as a one-argument function; invoke
 * needs a non-null String, strips leading and trailing whitespace, and turns the CharSequence
 * result back into a String.
 */
package app.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class TrimFunction extends FunctionReferenceImpl implements Function1 {
    public static final TrimFunction INSTANCE = new TrimFunction(1, kotlin.text.StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object p0) {
        String it = (String) p0;
        Intrinsics.checkNotNullParameter(it, "p0");
        return kotlin.text.StringsKt.trim((CharSequence) it).toString();
    }

    public TrimFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
