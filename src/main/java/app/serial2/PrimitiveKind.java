/*
 * KindBase subclass whose only shared instance is STRING, constructed with 23.
 */
package app.serial2;

import app.tunnel.TunnelHelpers;

public final class PrimitiveKind extends KindBase {
    public static final PrimitiveKind STRING = new PrimitiveKind(23);

    public PrimitiveKind(int i) {
        super(i);
    }
}
