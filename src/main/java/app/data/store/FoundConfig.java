/*
 * A match result that wraps one TunnelConfig, with equality and hash taken from that config alone.
 */
package app.data.store;

import com.braroro.app.data.model.TunnelConfig;

import kotlin.jvm.internal.Intrinsics;

public final class FoundConfig implements MatchCollector {
    public final TunnelConfig config;

    public FoundConfig(TunnelConfig tunnelConfig) {
        this.config = tunnelConfig;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FoundConfig)) {
            return false;
        }
        FoundConfig foundConfig = (FoundConfig) obj;
        // areEqual also handles a null config on either side.
        return Intrinsics.areEqual(this.config, foundConfig.config);
    }

    public final int hashCode() {
        // config must be non-null here, because the constructor accepts null but this line
        // dereferences it.
        return this.config.hashCode();
    }

    public final String toString() {
        return "Found(config=" + this.config + ")";
    }
}
