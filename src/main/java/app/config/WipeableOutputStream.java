/*
 * ByteArrayOutputStream that can zero its whole internal buffer, bytes past the current count
 * included, before it resets to empty.
 */
package app.config;

import java.io.ByteArrayOutputStream;


import kotlin.jvm.internal.Intrinsics;

public final class WipeableOutputStream extends ByteArrayOutputStream {

    public final void wipeAndReset() {
        byte[] buf = this.buf;
        Intrinsics.checkNotNullExpressionValue(buf, "buf");
        java.util.Arrays.fill(buf, (byte) 0);
        this.reset();
    }
}
