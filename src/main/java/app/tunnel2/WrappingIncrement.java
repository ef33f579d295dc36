/*
 * Increment operator for connection ids that wraps 65535 back to 0, keeping each id within the two
 * bytes a frame gives it.
 */
package app.tunnel2;

import java.util.function.IntUnaryOperator;

public final class WrappingIncrement implements IntUnaryOperator {
    @Override // java.util.function.IntUnaryOperator
    public final int applyAsInt(int it) {
        if (it >= 65535) {
            return 0;
        }
        return it + 1;
    }
}
