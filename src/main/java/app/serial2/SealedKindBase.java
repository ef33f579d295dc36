/*
 * Abstract KindBase subclass that only passes its int argument to the parent constructor.
 */
package app.serial2;

import app.tunnel.TunnelHelpers;

public abstract class SealedKindBase extends KindBase {
    public SealedKindBase(int i) {
        super(i);
    }
}
