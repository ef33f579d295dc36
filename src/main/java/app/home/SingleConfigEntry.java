/*
 * Wraps one TunnelConfig as a ConfigEntry, taking the id from the config and building the label
 * from its name and type. Equality and hashing defer to the config, so the entry works as a set or
 * map key whenever TunnelConfig does.
 */
package app.home;

import com.braroro.app.data.model.TunnelConfig;

import kotlin.jvm.internal.Intrinsics;

public final class SingleConfigEntry implements ConfigEntry {

    public final TunnelConfig config;

    public SingleConfigEntry(final TunnelConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        this.config = config;
    }

    @Override
    public final String getId() {
        return this.config.getId();
    }

    @Override
    public final String getLabel() {
        // A config named Home whose type prints as SSH yields "Home (SSH)".
        return this.config.getName() + " (" + this.config.getType() + ")";
    }

    @Override
    public final String toString() {
        return "SingleConfig(config=" + this.config + ")";
    }

    @Override
    public final int hashCode() {
        return this.config.hashCode();
    }

    @Override
    public final boolean equals(final Object other) {
        return this == other || (other instanceof SingleConfigEntry && Intrinsics.areEqual(this.config, ((SingleConfigEntry) other).config));
    }
}
