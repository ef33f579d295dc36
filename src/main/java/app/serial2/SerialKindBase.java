package app.serial2;

import app.tunnel.TunnelHelpers;

/**
 * Abstract base for ObjectKind. It adds nothing to TunnelHelpers.
 */
public abstract class SerialKindBase extends TunnelHelpers {
    public SerialKindBase(int i) {
        super(i);
    }
}
