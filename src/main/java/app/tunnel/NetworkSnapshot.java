/*
 * Immutable record of one network's state: transport name, validated and metered flags, interface
 * name, local and DNS server address lists, private DNS server, a flag for broken private DNS, and
 * MTU. equals, hashCode and toString each use all nine fields, so two snapshots are equal only
 * when every field matches.
 */
package app.tunnel;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkSnapshot {
    public final List dnsServers;
    public final String interfaceName;
    public final List localAddresses;
    public final boolean metered;
    public final Integer mtu;
    public final String privateDnsServer;
    public final boolean privateDnsBroken;
    public final String transport;
    public final boolean validated;

    /**
     * Only localAddresses and dnsServers are checked for null here; the other reference arguments
     * are stored as given.
     */
    public NetworkSnapshot(String str, boolean validated, boolean metered, String str2, List list, List list2, String str3, boolean privateDnsBroken, Integer num) {
        Intrinsics.checkNotNullParameter(list, "localAddresses");
        Intrinsics.checkNotNullParameter(list2, "dnsServers");
        this.transport = str;
        this.validated = validated;
        this.metered = metered;
        this.interfaceName = str2;
        this.localAddresses = list;
        this.dnsServers = list2;
        this.privateDnsServer = str3;
        this.privateDnsBroken = privateDnsBroken;
        this.mtu = num;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkSnapshot)) {
            return false;
        }
        NetworkSnapshot networkSnapshot = (NetworkSnapshot) obj;
        if (!Intrinsics.areEqual(this.transport, networkSnapshot.transport)) {
            return false;
        }
        if (this.validated != networkSnapshot.validated) {
            return false;
        }
        if (this.metered != networkSnapshot.metered) {
            return false;
        }
        if (!Intrinsics.areEqual(this.interfaceName, networkSnapshot.interfaceName)) {
            return false;
        }
        // List equality depends on order, so the same local or DNS addresses listed in a different
        // order make the snapshots unequal.
        if (!Intrinsics.areEqual(this.localAddresses, networkSnapshot.localAddresses)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dnsServers, networkSnapshot.dnsServers)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.privateDnsServer, networkSnapshot.privateDnsServer)) {
            return false;
        }
        if (this.privateDnsBroken != networkSnapshot.privateDnsBroken) {
            return false;
        }
        return Intrinsics.areEqual(this.mtu, networkSnapshot.mtu);
    }

    @Override
    public final int hashCode() {
        int interfaceHash;
        int privateDnsHash;
        // Folds fields in as result*31 + fieldHash, starting with transport, then validated, then
        // metered. Boolean.hashCode is 1231 for true and 1237 for false, so with transport hash t,
        // validated true and metered false this step yields ((31t + 1231)*31 + 1237)*31.
        int hashCode = (((Boolean.hashCode(this.validated) + (this.transport.hashCode() * 31)) * 31) + Boolean.hashCode(this.metered)) * 31;
        String str = this.interfaceName;
        // Starts at 0, so a null mtu adds nothing to the final value.
        int mtuHash = 0;
        // A null interfaceName contributes 0, matching the null handling in equals;
        // privateDnsServer below follows the same rule.
        if (str == null) {
            interfaceHash = 0;
        } else {
            interfaceHash = str.hashCode();
        }
        int hashCode2 = (((((hashCode + interfaceHash) * 31) + this.localAddresses.hashCode()) * 31) + this.dnsServers.hashCode()) * 31;
        String str2 = this.privateDnsServer;
        if (str2 == null) {
            privateDnsHash = 0;
        } else {
            privateDnsHash = str2.hashCode();
        }
        // Adds privateDnsBroken as 1231 or 1237 before the final *31 that makes room for the MTU
        // term.
        int hashCode3 = (((hashCode2 + privateDnsHash) * 31) + Boolean.hashCode(this.privateDnsBroken)) * 31;
        Integer num = this.mtu;
        if (num != null) {
            mtuHash = num.hashCode();
        }
        return hashCode3 + mtuHash;
    }

    @Override
    public final String toString() {
        return "NetworkSnapshot(transport=" + this.transport + ", validated=" + this.validated + ", metered=" + this.metered + ", interfaceName=" + this.interfaceName + ", localAddresses=" + this.localAddresses + ", dnsServers=" + this.dnsServers + ", privateDnsServer=" + this.privateDnsServer + ", privateDnsBroken=" + this.privateDnsBroken + ", mtu=" + this.mtu + ")";
    }
}
