/*
 * Holds a serializable backup record made of a format tag, a version, a creation timestamp and a
 * list of string entries, with value-style equality. The five-argument constructor serves
 * deserialization and rejects input unless all four fields were seen. The two-argument constructor
 * builds a fresh envelope for writing, with a fixed format tag and version 1.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

public final class BackupEnvelope {
    public static final BackupEnvelopeCompanion Companion = new BackupEnvelopeCompanion();

    /**
     * Per-field serializers in declaration order; only entries, the fourth field, needs an
     * explicit list-of-strings serializer, and the other slots are null.
     */
    public static final kotlinx.serialization.KSerializer[] $childSerializers = new kotlinx.serialization.KSerializer[]{null, null, null, new kotlinx.serialization.internal.ArrayListSerializer(kotlinx.serialization.internal.StringSerializer.INSTANCE)};

    public final String format;

    public final int version;
    public final long createdAt;
    public final List entries;

    /**
     * seen is a bitmask with one bit per field in declaration order; e.g. seen = 7 (entries
     * absent) gives 7 & 15 = 7, not 15, so the missing-field exception is raised.
     */
    public BackupEnvelope(int seen, String format, int version, long createdAt, List entries) {
        // all four fields must be present in the serialized form
        if (15 != (seen & 0xf)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seen, 15, ConfigBackupEnvelopeSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.format = format;
        this.version = version;
        this.createdAt = createdAt;
        this.entries = entries;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BackupEnvelope)) return false;
        BackupEnvelope other = (BackupEnvelope) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.format, other.format)) return false;
        if (this.version != other.version) return false;
        if (this.createdAt != other.createdAt) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.entries, other.entries)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.format.hashCode();
        int iHashCode = (hashCode * 31 + Integer.hashCode(this.version)) * 31;
        long j = this.createdAt;
        // Folds the long timestamp into 32 bits by xoring its high and low halves, then chains all
        // four fields with multiplier 31, so objects equal under equals hash alike.
        return this.entries.hashCode() + ((iHashCode + ((int) (j ^ (j >>> 32)))) * 31);
    }

    @Override
    public final String toString() {
        return "BackupEnvelope(format=" + this.format + ", version=" + this.version + ", createdAt=" + this.createdAt + ", entries=" + this.entries + ")";
    }

    /**
     * Used when creating a new backup; format and version are fixed here rather than taken from
     * the caller.
     */
    public BackupEnvelope(long createdAt, ArrayList entries) {
        this.format = "1ftunnel-config-backup";
        this.version = 1;
        this.createdAt = createdAt;
        this.entries = entries;
    }
}
