/*
 * Immutable snapshot of the UDP gateway's status, endpoint and detail text, with value equality;
 * the constructor's mask substitutes defaults.
 */
package app.tunnel2;

public final class UdpGatewayRuntimeState {
    public final UdpGatewayStatus status;
    public final String endpoint;
    public final String detail;

    public UdpGatewayRuntimeState(UdpGatewayStatus status, String endpoint, String detail, int mask) {
        // Bit 1 forces DISABLED, bit 2 a null endpoint and bit 4 a null detail. Mask 7, as passed
        // by TunnelController.resetState, therefore yields (DISABLED, null, null) whatever else is
        // passed.
        status = (mask & 1) != 0 ? UdpGatewayStatus.DISABLED : status;
        endpoint = (mask & 2) != 0 ? null : endpoint;
        detail = (mask & 4) != 0 ? null : detail;
        this.status = status;
        this.endpoint = endpoint;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpGatewayRuntimeState)) {
            return false;
        }
        UdpGatewayRuntimeState other = (UdpGatewayRuntimeState) obj;
        if (status != other.status) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(endpoint, other.endpoint) 
            && kotlin.jvm.internal.Intrinsics.areEqual(detail, other.detail);
    }

    @Override
    public final int hashCode() {
        // status must be non-null. An enum's hashCode is identity-based, so this value can differ
        // between process runs but stays stable within one.
        int hc = status.hashCode() * 31;
        String endpointValue = endpoint;
        int withEndpoint = (hc + (endpointValue == null ? 0 : endpointValue.hashCode())) * 31;
        String detailValue = detail;
        return withEndpoint + (detailValue != null ? detailValue.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return new StringBuilder("UdpGatewayRuntimeState(status=").append(status).append(", endpoint=").append(endpoint).append(", detail=").append(detail).append(")").toString();
    }
}
