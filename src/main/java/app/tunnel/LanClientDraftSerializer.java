/*
 * Converts LanClientDraft to and from a two-field structure, with host at index 0 and port at
 * index 1, both marked optional in the descriptor. Decoding records which indexes arrived in a
 * bitmask and lets the LanClientDraft mask constructor fill in defaults for the rest. Encoding
 * skips a field that still holds its default unless the format requests defaults, so the two
 * halves round-trip.
 */
package app.tunnel;

public final class LanClientDraftSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
    public static final LanClientDraftSerializer INSTANCE;
    private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;

    static {
        LanClientDraftSerializer lanClientDraftSerializer = new LanClientDraftSerializer();
        INSTANCE = lanClientDraftSerializer;
        // The element count of 2 must match the two addElement calls and the indexes used in
        // deserialize and serialize.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor classDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.braroro.app.core.LanClientDraft", lanClientDraftSerializer, 2);
        classDescriptor.addElement("host", true);
        classDescriptor.addElement("port", true);
        descriptor = classDescriptor;
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        // Both elements use the plain string serializer, in index order.
        kotlinx.serialization.KSerializer stringSerializer = kotlinx.serialization.internal.StringSerializer.INSTANCE;
        return new kotlinx.serialization.KSerializer[]{stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(decoder, "decoder");
        kotlinx.serialization.descriptors.SerialDescriptor classDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder composite = decoder.beginStructure(classDescriptor);
        String host = null;
        String port = null;
        boolean reading = true;
        int presentMask = 0;
        while (reading) {
            // The loop ends when the decoder returns -1; fields may arrive in any order, and a
            // repeated index simply overwrites the earlier value.
            int elementIndex = composite.decodeElementIndex(classDescriptor);
            if (elementIndex == -1) {
                reading = false;
            } else if (elementIndex == 0) {
                host = composite.decodeStringElement(classDescriptor, 0);
                presentMask |= 1;
            } else {
                if (elementIndex != 1) {
                    // Any index beyond the two declared elements is rejected rather than skipped.
                    throw new kotlinx.serialization.UnknownFieldException(elementIndex);
                }
                port = composite.decodeStringElement(classDescriptor, 1);
                presentMask |= 2;
            }
        }
        composite.endStructure(classDescriptor);
        // Example: input holding only port 9000 leaves mask 2, so the draft gets an empty host and
        // port 9000.
        return new LanClientDraft(presentMask, host, port);
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, Object obj) {
        LanClientDraft value = (LanClientDraft) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        String port = value.port;
        String host = value.host;
        kotlinx.serialization.encoding.CompositeEncoder composite = encoder.beginStructure(descriptor);
        // Defaults are only written when the format asks for them
        if (composite.shouldEncodeElementDefault(descriptor, 0) || !kotlin.jvm.internal.Intrinsics.areEqual(host, "")) {
            composite.encodeStringElement(descriptor, 0, host);
        }
        // A port of 8788 is omitted by default, and decoding then restores 8788 from the clear
        // mask bit.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || !kotlin.jvm.internal.Intrinsics.areEqual(port, "8788")) {
            composite.encodeStringElement(descriptor, 1, port);
        }
        composite.endStructure(descriptor);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] typeParametersSerializers() {
        return kotlinx.serialization.internal.PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
