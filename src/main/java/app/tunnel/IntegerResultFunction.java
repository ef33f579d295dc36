/*
 * Adapts PlusFunction.PLUS to java.util.function.BiFunction and casts its result to Integer.
 */
package app.tunnel;

import java.util.function.BiFunction;

public final class IntegerResultFunction implements BiFunction {
    @Override
    public final Object apply(Object value, Object acc) {
        return (Integer) PlusFunction.PLUS.invoke(value, acc);
    }
}
