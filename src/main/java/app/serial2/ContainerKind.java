/*
 * KindBase subclass with two shared instances, NULL and NOTHING, each constructed with 23.
 */
package app.serial2;

import app.tunnel.TunnelHelpers;

public final class ContainerKind extends KindBase {
    public static final ContainerKind NULL = new ContainerKind(23);
    public static final ContainerKind NOTHING = new ContainerKind(23);

    public ContainerKind(int i) {
        super(i);
    }
}
