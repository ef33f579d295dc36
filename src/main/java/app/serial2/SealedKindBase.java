package app.serial2;

import app.tunnel.TunnelHelpers;

public abstract class SealedKindBase extends TunnelHelpers {
    public SealedKindBase(int i) {
        super(i);
    }
}
