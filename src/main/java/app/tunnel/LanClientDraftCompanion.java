package app.tunnel;

import kotlinx.serialization.KSerializer;

public final class LanClientDraftCompanion {
    /**
     * Returns the shared serializer instance for LanClientDraft.
     */
    public final KSerializer<LanClientDraft> serializer() {
        return LanClientDraftSerializer.INSTANCE;
    }
}
