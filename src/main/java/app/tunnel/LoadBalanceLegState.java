/*
 * Immutable snapshot of one configuration's state inside load balancing: its id and name, a
 * LoadBalanceLegStatus, a smoothed latency and success rate, a weight, and byte counters. Value
 * equality covers all eight fields, and hashCode folds them in the same order, so equal snapshots
 * hash alike.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LoadBalanceLegState {
    public final String configId;
    public final String configName;
    public final long downloadBytes;
    /**
     * Nullable, unlike the other numeric fields. equals treats two nulls as equal, and hashCode
     * counts null as 0.
     */
    public final Double latencyMillisEwma;
    public final long uploadBytes;
    public final double successRateEwma;
    public final double weight;
    public final LoadBalanceLegStatus status;

    /**
     * Only configId and configName are checked for null here; status and latencyMillisEwma are
     * stored as given.
     */
    public LoadBalanceLegState(String configId, String configName, LoadBalanceLegStatus status, Double latencyMillisEwma, double successRateEwma, double weight, long uploadBytes, long downloadBytes) {
        Intrinsics.checkNotNullParameter(configId, "configId");
        Intrinsics.checkNotNullParameter(configName, "configName");
        this.configId = configId;
        this.configName = configName;
        this.status = status;
        this.latencyMillisEwma = latencyMillisEwma;
        this.successRateEwma = successRateEwma;
        this.weight = weight;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LoadBalanceLegState)) {
            return false;
        }
        LoadBalanceLegState loadBalanceLegState = (LoadBalanceLegState) object;
        if (!Intrinsics.areEqual(this.configId, loadBalanceLegState.configId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.configName, loadBalanceLegState.configName)) {
            return false;
        }
        if (this.status != loadBalanceLegState.status) {
            return false;
        }
        // The boxed comparison goes through Double.equals. Like the Double.compare checks below,
        // it treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        if (!Intrinsics.areEqual((Object) this.latencyMillisEwma, (Object) loadBalanceLegState.latencyMillisEwma)) {
            return false;
        }
        if (Double.compare(this.successRateEwma, loadBalanceLegState.successRateEwma) != 0) {
            return false;
        }
        if (Double.compare(this.weight, loadBalanceLegState.weight) != 0) {
            return false;
        }
        if (this.uploadBytes != loadBalanceLegState.uploadBytes) {
            return false;
        }
        return this.downloadBytes == loadBalanceLegState.downloadBytes;
    }

    public final int hashCode() {
        // configId times 31 is the seed. That seed and configName go to AppUtilsKt.hashScaled, and
        // status is added to its result before the next multiply by 31.
        int hashCode = (this.status.hashCode() + AppUtilsKt.hashScaled(this.configName, this.configId.hashCode() * 31, 31)) * 31;
        Double d = this.latencyMillisEwma;
        // Each later field is added and the sum multiplied by 31, ending with downloadBytes added
        // unmultiplied.
        int latencyHash = (hashCode + (d == null ? 0 : d.hashCode())) * 31;
        int successHash = (Double.hashCode(this.successRateEwma) + latencyHash) * 31;
        int weightHash = (Double.hashCode(this.weight) + successHash) * 31;
        int uploadHash = (Long.hashCode(this.uploadBytes) + weightHash) * 31;
        return Long.hashCode(this.downloadBytes) + uploadHash;
    }

    /**
     * Fields are copied into locals and appended in constructor order, with a null latency printed
     * as null.
     */
    public final String toString() {
        String configId = this.configId;
        String configName = this.configName;
        LoadBalanceLegStatus status = this.status;
        Double latencyMillisEwma = this.latencyMillisEwma;
        double successRateEwma = this.successRateEwma;
        double weight = this.weight;
        long uploadBytes = this.uploadBytes;
        long downloadBytes = this.downloadBytes;
        StringBuilder sb = new StringBuilder();
        sb.append("LoadBalanceLegState(configId=");
        sb.append(configId);
        sb.append(", configName=");
        sb.append(configName);
        sb.append(", status=");
        sb.append(status);
        sb.append(", latencyMillisEwma=");
        sb.append(latencyMillisEwma);
        sb.append(", successRateEwma=");
        sb.append(successRateEwma);
        sb.append(", weight=");
        sb.append(weight);
        sb.append(", uploadBytes=");
        sb.append(uploadBytes);
        sb.append(", downloadBytes=");
        sb.append(downloadBytes);
        sb.append(")");
        return sb.toString();
    }
}
