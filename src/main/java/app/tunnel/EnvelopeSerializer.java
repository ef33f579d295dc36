/*
 * Converts a load-balance envelope to and from any kotlinx.serialization format, using six fields:
 * format, version, name, strategy, primary and secondary. The single INSTANCE owns a descriptor
 * built once in the static block. deserialize reads elements by index into locals and records in a
 * bit mask which ones were present, then passes both to the LoadBalanceEnvelope constructor.
 * serialize writes the fields back in the same index order.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class EnvelopeSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
    public static final EnvelopeSerializer INSTANCE;

    private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;

    static {
        EnvelopeSerializer envelopeSerializer = new EnvelopeSerializer();
        INSTANCE = envelopeSerializer;
        // The element order declared here is the shared index scheme. childSerializers, the
        // deserialize cases and the serialize calls all rely on it, so reordering any one of them
        // breaks the others.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor serialClassDescImpl = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.braroro.app.core.LoadBalanceBundleCodec.Envelope", envelopeSerializer, 6);
        serialClassDescImpl.addElement("format", false);
        serialClassDescImpl.addElement("version", false);
        serialClassDescImpl.addElement("name", false);
        // The true flag marks strategy as optional. It is the only element the input may omit, and
        // the only one serialize may skip.
        serialClassDescImpl.addElement("strategy", true);
        serialClassDescImpl.addElement("primary", false);
        serialClassDescImpl.addElement("secondary", false);
        descriptor = serialClassDescImpl;
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.internal.StringSerializer stringSerializer = kotlinx.serialization.internal.StringSerializer.INSTANCE;
        // These serializers are matched by position: index 1 (version) uses the int serializer and
        // every other index uses the string serializer.
        return new kotlinx.serialization.KSerializer[]{stringSerializer, kotlinx.serialization.internal.IntSerializer.INSTANCE, stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        kotlinx.serialization.descriptors.SerialDescriptor descriptor = EnvelopeSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder compositeDecoder = decoder.beginStructure(descriptor);
        // Each local starts as null or 0, so a field missing from the input reaches the
        // constructor with that value; the mask is how the constructor tells a missing field from
        // a real null or 0.
        String format = null;
        int version = 0;
        String name = null;
        String strategy = null;
        String primary = null;
        // Bit mask of the fields that were present in the input
        int seenFields = 0;
        String secondary = null;
        boolean reading = true;
        while (reading) {
            // -1 ends the loop. Any index outside 0 to 5 throws kotlinx.serialization.UnknownFieldException carrying that index.
            int index = compositeDecoder.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    reading = false;
                    continue;
                case 0:
                    format = compositeDecoder.decodeStringElement(descriptor, 0);
                    // Each field sets bit 1 shifted left by its index. For example, input with
                    // only format and version gives 1 | 2 = 3, and input lacking strategy leaves
                    // bit 8 clear.
                    seenFields |= 1;
                    continue;
                case 1:
                    version = compositeDecoder.decodeIntElement(descriptor, 1);
                    seenFields |= 2;
                    continue;
                case 2:
                    name = compositeDecoder.decodeStringElement(descriptor, 2);
                    seenFields |= 4;
                    continue;
                case 3:
                    strategy = compositeDecoder.decodeStringElement(descriptor, 3);
                    seenFields |= 8;
                    continue;
                case 4:
                    primary = compositeDecoder.decodeStringElement(descriptor, 4);
                    seenFields |= 16;
                    continue;
                case 5:
                    secondary = compositeDecoder.decodeStringElement(descriptor, 5);
                    seenFields |= 32;
                    continue;
                default:
                    throw new kotlinx.serialization.UnknownFieldException(index);
            }
        }
        // endStructure must run after the loop has consumed the -1 end marker, so the decoder can
        // finish the structure before the object is built.
        compositeDecoder.endStructure(descriptor);
        // The mask goes to the constructor alongside the values, so the constructor can deal with
        // absent fields.
        return new LoadBalanceEnvelope(seenFields, format, version, name, strategy, primary, secondary);
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, Object value) {
        // The cast comes before the null check, so a value of another type fails with
        // ClassCastException.
        LoadBalanceEnvelope loadBalanceEnvelope = (LoadBalanceEnvelope) value;
        Intrinsics.checkNotNullParameter(loadBalanceEnvelope, "value");
        kotlinx.serialization.descriptors.SerialDescriptor descriptor = EnvelopeSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeEncoder compositeEncoder = encoder.beginStructure(descriptor);
        compositeEncoder.encodeStringElement(descriptor, 0, loadBalanceEnvelope.format);
        compositeEncoder.encodeIntElement(descriptor, 1, loadBalanceEnvelope.version);
        compositeEncoder.encodeStringElement(descriptor, 2, loadBalanceEnvelope.name);
        // The strategy is left out when it holds its default, unless defaults are to be written
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 3) || !Intrinsics.areEqual(loadBalanceEnvelope.strategy, "WEIGHTED")) {
            compositeEncoder.encodeStringElement(descriptor, 3, loadBalanceEnvelope.strategy);
        }
        // Every field except strategy is always written, in index order.
        compositeEncoder.encodeStringElement(descriptor, 4, loadBalanceEnvelope.primary);
        compositeEncoder.encodeStringElement(descriptor, 5, loadBalanceEnvelope.secondary);
        compositeEncoder.endStructure(descriptor);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] typeParametersSerializers() {
        // The envelope has no type parameters, so there are no serializers for them.
        return kotlinx.serialization.internal.PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
