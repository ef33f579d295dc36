/*
 * Holds the UDP gateway settings: an enabled flag, a host string and a port list.
 * resolveAllowedHosts turns the host into the names to accept. A blank host, or any of the three
 * loopback spellings, expands to all three loopback forms; any other host yields just itself,
 * trimmed.
 */
package app.tunnel2;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class UdpGatewayConfig {
    public final boolean enabled;
    public final String host;
    public final List ports;

    public UdpGatewayConfig(boolean enabled, String host, List ports) {
        this.enabled = enabled;
        this.host = host;
        this.ports = ports;
    }

    public final List resolveAllowedHosts() {
        String hostValue = this.host;
        // Trims the host, then strips one leading "[" and one trailing "]" for the comparison
        // only. For example, " [::1] " becomes "::1" and gives the three loopback entries, while
        // "[fe80::1]" is returned trimmed but still bracketed.
        String strA0 = StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim((CharSequence) hostValue).toString(), "["), "]");
        return (StringsKt.isBlank(strA0) || strA0.equalsIgnoreCase("localhost") || strA0.equals("127.0.0.1") || strA0.equals("::1")) ? ArraysKt.asList(new String[]{"127.0.0.1", "localhost", "::1"}) : CollectionsKt.listOf(StringsKt.trim((CharSequence) hostValue).toString());
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpGatewayConfig)) {
            return false;
        }
        UdpGatewayConfig udpGatewayConfig = (UdpGatewayConfig) other;
        return this.enabled == udpGatewayConfig.enabled && Intrinsics.areEqual(this.host, udpGatewayConfig.host) && Intrinsics.areEqual(this.ports, udpGatewayConfig.ports);
    }

    @Override
    public final int hashCode() {
        // The hash is (enabled hash times 31 plus host hash) times 31 plus the ports hash.
        return this.ports.hashCode() + (Boolean.hashCode(this.enabled) * 31 + this.host.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "UdpGatewayConfig(enabled=" + this.enabled + ", host=" + this.host + ", ports=" + this.ports + ')';
    }
}
