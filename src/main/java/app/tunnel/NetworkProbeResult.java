/*
 * Immutable value describing one network probe: whether it succeeded, the addresses it resolved,
 * the address it connected to, the elapsed time and an error text. equals, hashCode and toString
 * cover all five fields, and the address, time and error may be null.
 */
package app.tunnel;

import java.util.List;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkProbeResult {
    public final String connectedAddress;
    public final String error;
    public final Long elapsedMillis;
    public final List resolvedAddresses;
    public final boolean success;

    // Each set bit in defaultsMask replaces the matching argument with its default value.
    public NetworkProbeResult(boolean success, List list, String str, Long elapsed, String str2, int defaultsMask) {
        // Bit 2 substitutes an empty list, and bits 4, 8 and 16 substitute null. Bit 1 is never
        // tested, so success is always stored as passed. For example, mask 6 (2|4) stores an empty
        // address list and a null connectedAddress but keeps the given elapsed time and error.
        List addresses = (defaultsMask & 2) != 0 ? EmptyList.INSTANCE : list;
        String address = (defaultsMask & 4) != 0 ? null : str;
        Long elapsedValue = (defaultsMask & 8) != 0 ? null : elapsed;
        String errorText = (defaultsMask & 16) != 0 ? null : str2;
        this.success = success;
        this.resolvedAddresses = addresses;
        this.connectedAddress = address;
        this.elapsedMillis = elapsedValue;
        this.error = errorText;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkProbeResult)) {
            return false;
        }
        NetworkProbeResult networkProbeResult = (NetworkProbeResult) obj;
        if (this.success != networkProbeResult.success) {
            return false;
        }
        // The lists are compared element by element in order, so the same addresses in a different
        // order make the results unequal.
        if (!Intrinsics.areEqual(this.resolvedAddresses, networkProbeResult.resolvedAddresses)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.connectedAddress, networkProbeResult.connectedAddress)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.elapsedMillis, networkProbeResult.elapsedMillis)) {
            return false;
        }
        return Intrinsics.areEqual(this.error, networkProbeResult.error);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in order as result*31 + fieldHash, and a null address, time or
        // error contributes 0, so equal results always hash equally.
        int hashCode = ((Boolean.hashCode(this.success) * 31) + this.resolvedAddresses.hashCode()) * 31;
        String str = this.connectedAddress;
        int result = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        Long elapsed = this.elapsedMillis;
        result = (result + (elapsed == null ? 0 : elapsed.hashCode())) * 31;
        String str2 = this.error;
        return result + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "NetworkProbeResult(success=" + this.success + ", resolvedAddresses=" + this.resolvedAddresses + ", connectedAddress=" + this.connectedAddress + ", elapsedMillis=" + this.elapsedMillis + ", error=" + this.error + ")";
    }
}
