/*
 * Hands out the single shared serializer for BackupEnvelope values.
 */
package app.tunnel;

public final class BackupEnvelopeCompanion {
    public final kotlinx.serialization.KSerializer serializer() {
        return ConfigBackupEnvelopeSerializer.INSTANCE;
    }
}
