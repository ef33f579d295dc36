/*
 * Hands out the single shared serializer that reads and writes LoadBalanceEnvelope.
 */
package app.tunnel;

public final class EnvelopeCompanion {
    public final kotlinx.serialization.KSerializer<LoadBalanceEnvelope> serializer() {
        return EnvelopeSerializer.INSTANCE;
    }
}
