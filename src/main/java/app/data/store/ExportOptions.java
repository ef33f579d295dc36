/*
 * Export settings held in final fields, with value equality: two instances are equal when locks,
 * expiry and both flags all match, and hashCode mixes the same four fields.
 */
package app.data.store;

import com.braroro.app.data.model.ConfigFieldLocks;

import kotlin.jvm.internal.Intrinsics;

public final class ExportOptions {
    public final ConfigFieldLocks locks;
    /**
     * May be null; equals compares it through areEqual and hashCode counts null as 0.
     */
    public final Long expiredAt;
    public final boolean preventReExport;
    public final boolean blockRoot;

    public ExportOptions(ConfigFieldLocks locks, Long expiredAt, boolean preventReExport, boolean blockRoot) {
        // A null locks is rejected at construction, which lets hashCode call locks.hashCode() with
        // no check.
        Intrinsics.checkNotNullParameter(locks, "locks");
        this.locks = locks;
        this.expiredAt = expiredAt;
        this.preventReExport = preventReExport;
        this.blockRoot = blockRoot;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExportOptions)) {
            return false;
        }
        ExportOptions exportOptions = (ExportOptions) obj;
        if (!Intrinsics.areEqual(this.locks, exportOptions.locks) || !Intrinsics.areEqual(this.expiredAt, exportOptions.expiredAt) || this.preventReExport != exportOptions.preventReExport || this.blockRoot != exportOptions.blockRoot) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Each step multiplies by 31 in int arithmetic, wrapping on overflow. With a locks hash of
        // 1, no expiry and both flags false, the result is ((1*31+0)*31+1237)*31+1237 = 69375,
        // since Boolean.hashCode(false) is 1237.
        int hashCode = this.locks.hashCode() * 31;
        Long l = this.expiredAt;
        int withExpiry = (hashCode + (l == null ? 0 : l.hashCode())) * 31;
        int withPrevent = (Boolean.hashCode(this.preventReExport) + withExpiry) * 31;
        return Boolean.hashCode(this.blockRoot) + withPrevent;
    }

    public final String toString() {
        return "ExportOptions(locks=" + this.locks + ", expiredAt=" + this.expiredAt + ", preventReExport=" + this.preventReExport + ", blockRoot=" + this.blockRoot + ")";
    }
}
