package app.config;

import java.io.ByteArrayOutputStream;

import l3.ArraysKt;

import y3.Intrinsics;

public final class WipeableOutputStream extends ByteArrayOutputStream {

    /**
     * Acts on the whole buf array, not just the written count. reset alone leaves old bytes in
     * buf.
     */
    public final void wipeAndReset() {
        byte[] buf = this.buf;
        Intrinsics.checkNotNullExpressionValue(buf, "buf");
        ArraysKt.a0(buf);
        this.reset();
    }
}
