/*
 * Returns the shared serializer singleton used to encode and decode LanClientDraft values.
 */
package app.tunnel;

public final class LanClientDraftCompanion {
    public final kotlinx.serialization.KSerializer<LanClientDraft> serializer() {
        return LanClientDraftSerializer.INSTANCE;
    }
}
