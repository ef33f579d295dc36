/*
 * Holds one DNS-over-HTTPS endpoint as an address and a hostname. Two instances are equal when
 * both fields match, and the hash is built from the same two fields so that it agrees with equals.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class DohEndpoint {
    public final String address;
    public final String hostname;

    public DohEndpoint(String address, String hostname) {
        this.address = address;
        this.hostname = hostname;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DohEndpoint)) {
            return false;
        }
        DohEndpoint dohEndpoint = (DohEndpoint) object;
        // Intrinsics.areEqual handles null on either side, so equals itself does not throw on a
        // null field.
        return Intrinsics.areEqual(this.address, dohEndpoint.address) && Intrinsics.areEqual(this.hostname, dohEndpoint.hostname);
    }

    @Override
    public final int hashCode() {
        // The address hash is multiplied by 31 and the hostname hash is added, so swapping the two
        // values usually changes the result.
        return this.hostname.hashCode() + (this.address.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DohEndpoint(address=" + this.address + ", hostname=" + this.hostname + ")";
    }
}
