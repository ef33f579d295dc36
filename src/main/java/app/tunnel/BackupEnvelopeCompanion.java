package app.tunnel;

public final class BackupEnvelopeCompanion {
    /**
     * Always returns the single shared ConfigBackupEnvelopeSerializer.INSTANCE.
     */
    public final s4.a_2 serializer() {
        return ConfigBackupEnvelopeSerializer.INSTANCE;
    }
}
