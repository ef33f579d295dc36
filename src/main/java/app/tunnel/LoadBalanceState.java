/*
 * Immutable snapshot of one load-balance group: its status, group id, the states of its two legs
 * and an optional error text. The main constructor takes a bit mask that replaces chosen arguments
 * with defaults. The no-argument constructor sets every bit, giving status DISABLED with all other
 * fields null. equals and hashCode cover all five fields.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LoadBalanceState {
    public final LoadBalanceStatus status;
    public final String groupId;
    public final LoadBalanceLegState legA;
    public final LoadBalanceLegState legB;
    public final String error;

    public LoadBalanceState(LoadBalanceStatus loadBalanceStatus, String groupId, LoadBalanceLegState loadBalanceLegState, LoadBalanceLegState loadBalanceLegState2, String error, int defaults) {
        // Each bit of defaults selects the default value for one parameter
        LoadBalanceStatus loadBalanceStatus2 = (defaults & 1) != 0 ? LoadBalanceStatus.DISABLED : loadBalanceStatus;
        // The bits follow parameter order: 1 status, 2 groupId, 4 legA, 8 legB, 16 error. Only
        // status has a non-null default.
        groupId = (defaults & 2) != 0 ? null : groupId;
        String resolvedError = null;
        loadBalanceLegState = (defaults & 4) != 0 ? null : loadBalanceLegState;
        loadBalanceLegState2 = (defaults & 8) != 0 ? null : loadBalanceLegState2;
        // This is the same rule written as an if: with bit 16 set, resolvedError keeps its null.
        if ((defaults & 16) == 0) {
            resolvedError = error;
        }
        this.status = loadBalanceStatus2;
        this.groupId = groupId;
        this.legA = loadBalanceLegState;
        this.legB = loadBalanceLegState2;
        this.error = resolvedError;
    }

    /** No group running: status DISABLED and nothing else set. */
    public LoadBalanceState() {
        // 31 is 1 | 2 | 4 | 8 | 16, so all five arguments are ignored and every field takes its
        // default.
        this(null, null, null, null, null, 31);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LoadBalanceState)) {
            return false;
        }
        LoadBalanceState loadBalanceState = (LoadBalanceState) object;
        // Status is compared by identity, because enum constants are singletons; the other fields
        // use null-aware equality.
        if (this.status != loadBalanceState.status || !Intrinsics.areEqual(this.groupId, loadBalanceState.groupId) || !Intrinsics.areEqual(this.legA, loadBalanceState.legA) || !Intrinsics.areEqual(this.legB, loadBalanceState.legB) || !Intrinsics.areEqual(this.error, loadBalanceState.error)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fields are folded in declaration order, multiplying by 31 after each one, and a null
        // field adds 0. Objects that are equal under equals therefore get the same hash.
        int hashCode = this.status.hashCode() * 31;
        String groupId = this.groupId;
        int hashCode2 = (hashCode + (groupId == null ? 0 : groupId.hashCode())) * 31;
        LoadBalanceLegState loadBalanceLegState = this.legA;
        int hashCode3 = (hashCode2 + (loadBalanceLegState == null ? 0 : loadBalanceLegState.hashCode())) * 31;
        LoadBalanceLegState loadBalanceLegState2 = this.legB;
        int hashCode4 = (hashCode3 + (loadBalanceLegState2 == null ? 0 : loadBalanceLegState2.hashCode())) * 31;
        String error = this.error;
        return hashCode4 + (error != null ? error.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LoadBalanceState(status=");
        sb.append(this.status).append(", groupId=").append(this.groupId).append(", legA=").append(this.legA).append(", legB=").append(this.legB).append(", error=");
        return AppUtilsKt.appendTwo(sb, this.error, ")");
    }
}
