/*
 * Exposes a TunnelSession's job field as a no-argument Kotlin function, read fresh at each call.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

public final class DelegatingGetter implements Function0 {

    public final int index;

    public final TunnelSession owner;

    public DelegatingGetter(TunnelSession tunnelSession, int i) {
        this.index = i;
        this.owner = tunnelSession;
    }

    @Override
    public final Object invoke() {
        // Both branches read the same field, so any index returns owner.job as it is when invoked.
        switch (this.index) {
            case 0:
                return this.owner.job;
            default:
                return this.owner.job;
        }
    }
}
