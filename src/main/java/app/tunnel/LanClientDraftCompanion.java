package app.tunnel;

public final class LanClientDraftCompanion {
    /**
     * Returns the shared serializer instance for LanClientDraft.
     */
    public final s4.a_2 serializer() {
        return LanClientDraftSerializer.INSTANCE;
    }
}
