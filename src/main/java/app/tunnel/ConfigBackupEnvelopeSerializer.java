/*
 * Encodes and decodes BackupEnvelope as a four-element structure: a format string, an int version,
 * a long createdAt and an entries list whose serializer comes from
 * BackupEnvelope.$childSerializers. The descriptor built once in the static block fixes the
 * element names and indices 0 to 3. childSerializers, deserialize and serialize all address
 * elements by those same indices, so reordering any one of them breaks the others.
 */
package app.tunnel;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigBackupEnvelopeSerializer implements kotlinx.serialization.internal.GeneratedSerializer {
    public static final ConfigBackupEnvelopeSerializer INSTANCE = new ConfigBackupEnvelopeSerializer();
    private static final kotlinx.serialization.descriptors.SerialDescriptor descriptor;

    static {
        // The descriptor is created with INSTANCE as its serializer and a count of 4, which
        // matches the four addElement calls below.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor serialDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.braroro.app.core.ConfigBackupCodec.BackupEnvelope", INSTANCE, 4);
        // Each element is added as not optional. Its name is the key that name-based formats write
        // and read, so renaming one changes the encoded form.
        serialDescriptor.addElement("format", false);
        serialDescriptor.addElement("version", false);
        serialDescriptor.addElement("createdAt", false);
        serialDescriptor.addElement("entries", false);
        descriptor = serialDescriptor;
    }

    public final kotlinx.serialization.KSerializer[] childSerializers() {
        // Only slot 3 of $childSerializers is used; the three scalar elements get the built-in
        // string, int and long serializers, in descriptor order.
        kotlinx.serialization.KSerializer[] serializers = BackupEnvelope.$childSerializers;
        return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.StringSerializer.INSTANCE, kotlinx.serialization.internal.IntSerializer.INSTANCE, kotlinx.serialization.internal.LongSerializer.INSTANCE, serializers[3]};
    }

    public Object deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
        kotlinx.serialization.KSerializer[] serializers = BackupEnvelope.$childSerializers;
        String format = null;
        List entries = null;
        long createdAt = 0;
        int version = 0;
        boolean reading = true;
        // Bits 1, 2, 4 and 8 record which of format, version, createdAt and entries were read. For
        // input holding only format and version, mask ends as 3. It is handed to the
        // BackupEnvelope constructor along with the decoded values, which stay null or 0 for
        // anything absent.
        int mask = 0;
        while (reading) {
            int index = composite.decodeElementIndex(serialDescriptor);
            // -1 ends the loop. Any index outside 0 to 3 throws UnknownFieldException.
            if (index == -1) {
                reading = false;
            } else if (index == 0) {
                format = composite.decodeStringElement(serialDescriptor, 0);
                mask |= 1;
            } else if (index == 1) {
                version = composite.decodeIntElement(serialDescriptor, 1);
                mask |= 2;
            } else if (index == 2) {
                createdAt = composite.decodeLongElement(serialDescriptor, 2);
                mask |= 4;
            } else if (index != 3) {
                throw new kotlinx.serialization.UnknownFieldException(index);
            } else {
                // The previous entries value is passed in, so a repeated index 3 receives the
                // earlier list as its old value.
                entries = (List) composite.decodeSerializableElement(serialDescriptor, 3, serializers[3], entries);
                mask |= 8;
            }
        }
        composite.endStructure(serialDescriptor);
        return new BackupEnvelope(mask, format, version, createdAt, entries);
    }

    public kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }

    public void serialize(kotlinx.serialization.encoding.Encoder encoder, Object value) {
        BackupEnvelope backupEnvelope = (BackupEnvelope) value;
        Intrinsics.checkNotNullParameter(backupEnvelope, "value");
        kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
        kotlinx.serialization.KSerializer[] serializers = BackupEnvelope.$childSerializers;
        // Serialization writes all four elements in index order, with no presence check.
        composite.encodeStringElement(serialDescriptor, 0, backupEnvelope.format);
        composite.encodeIntElement(serialDescriptor, 1, backupEnvelope.version);
        composite.encodeLongElement(serialDescriptor, 2, backupEnvelope.createdAt);
        composite.encodeSerializableElement(serialDescriptor, 3, serializers[3], backupEnvelope.entries);
        composite.endStructure(serialDescriptor);
    }

    public kotlinx.serialization.KSerializer[] typeParametersSerializers() {
        return kotlinx.serialization.internal.PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
