package app.serial2;

import app.tunnel.TunnelHelpers;

/**
 * Abstract base for ObjectKind. It adds nothing to KindBase.
 */
public abstract class SerialKindBase extends KindBase {
    public SerialKindBase(int i) {
        super(i);
    }
}
