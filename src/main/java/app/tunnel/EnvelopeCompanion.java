package app.tunnel;

public final class EnvelopeCompanion {
    /**
     * Returns the shared serializer instance for the envelope.
     */
    public final s4.a_2 serializer() {
        return EnvelopeSerializer.INSTANCE;
    }
}
