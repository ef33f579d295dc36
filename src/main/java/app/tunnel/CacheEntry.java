/*
 * Pairs a list of resolved addresses with an absolute expiry time, as an immutable value whose
 * equals, hashCode and toString all cover both fields.
 */
package app.tunnel;

import java.net.InetAddress;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class CacheEntry {
    public final List<InetAddress> addresses;
    /**
     * An absolute point in milliseconds, not a duration; nothing in this class compares it with
     * the current time.
     */
    public final long expiresAtMillis;

    public CacheEntry(List<InetAddress> list, long j) {
        this.addresses = list;
        this.expiresAtMillis = j;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheEntry)) {
            return false;
        }
        CacheEntry other = (CacheEntry) o;
        if (!Intrinsics.areEqual(addresses, other.addresses)) {
            return false;
        }
        return expiresAtMillis == other.expiresAtMillis;
    }

    @Override
    public final int hashCode() {
        int result = addresses.hashCode() * 31;
        return Long.hashCode(expiresAtMillis) + result;
    }

    @Override
    public final String toString() {
        return "CacheEntry(addresses=" + addresses + ", expiresAtMillis=" + expiresAtMillis + ")";
    }
}
