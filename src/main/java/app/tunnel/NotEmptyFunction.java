/*
 * Singleton function reference to Kotlin's isNotEmpty, used as a one-argument predicate; invoke
 * needs a non-null String (null fails the parameter check, another type fails the cast) and
 * returns true when its length exceeds zero.
 */
package app.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class NotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final NotEmptyFunction INSTANCE = new NotEmptyFunction(1, kotlin.text.StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    @Override
    public final Object invoke(Object p0) {
        String str = (String) p0;
        Intrinsics.checkNotNullParameter(str, "p0");
        return Boolean.valueOf(str.length() > 0);
    }

    public NotEmptyFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
