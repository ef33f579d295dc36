package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

/**
 * Serializer for LanClientDraft. Both fields are optional strings, and LanClientDraft's mask
 * constructor fills in their defaults.
 */
public final class LanClientDraftSerializer implements GeneratedSerializer<LanClientDraft> {
    public static final LanClientDraftSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        LanClientDraftSerializer lanClientDraftSerializer = new LanClientDraftSerializer();
        INSTANCE = lanClientDraftSerializer;
        // The order of these elements fixes indices 0 and 1 as used in deserialize and serialize.
        PluginGeneratedSerialDescriptor classDescriptor = new PluginGeneratedSerialDescriptor("com.braroro.app.core.LanClientDraft", lanClientDraftSerializer, 2);
        classDescriptor.addElement("host", true);
        classDescriptor.addElement("port", true);
        descriptor = classDescriptor;
    }

    @Override
    public final KSerializer<?>[] childSerializers() {
        KSerializer<?> stringSerializer = StringSerializer.INSTANCE;
        return new KSerializer<?>[]{stringSerializer, stringSerializer};
    }

    @Override
    public final LanClientDraft deserialize(Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        SerialDescriptor classDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(classDescriptor);
        String host = null;
        String port = null;
        boolean reading = true;
        // Bit 1 marks host as read and bit 2 marks port. A missing bit makes the constructor use
        // "" or "8788".
        int presentMask = 0;
        while (reading) {
            int elementIndex = composite.decodeElementIndex(classDescriptor);
            if (elementIndex == -1) {
                reading = false;
            } else if (elementIndex == 0) {
                host = composite.decodeStringElement(classDescriptor, 0);
                presentMask |= 1;
            } else {
                // Any index other than -1, 0 or 1 is rejected.
                if (elementIndex != 1) {
                    throw new UnknownFieldException(elementIndex);
                }
                port = composite.decodeStringElement(classDescriptor, 1);
                presentMask |= 2;
            }
        }
        composite.endStructure(classDescriptor);
        return new LanClientDraft(presentMask, host, port);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, LanClientDraft obj) {
        LanClientDraft value = obj;
        Intrinsics.checkNotNullParameter(value, "value");
        String port = value.port;
        String host = value.host;
        CompositeEncoder composite = encoder.beginStructure(descriptor);
        // Defaults are only written when the format asks for them
        if (composite.shouldEncodeElementDefault(descriptor, 0) || !Intrinsics.areEqual(host, "")) {
            composite.encodeStringElement(descriptor, 0, host);
        }
        // This literal must match LanClientDraft's default, otherwise an omitted port would decode
        // to a different value.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || !Intrinsics.areEqual(port, "8788")) {
            composite.encodeStringElement(descriptor, 1, port);
        }
        composite.endStructure(descriptor);
    }

    @Override
    public final KSerializer<?>[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
