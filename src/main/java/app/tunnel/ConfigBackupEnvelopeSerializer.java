package app.tunnel;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Writes and reads BackupEnvelope as four elements with fixed indices: 0 format, 1 version, 2
 * createdAt, 3 entries. The descriptor, childSerializers, deserialize and serialize must all keep
 * this order.
 */
public final class ConfigBackupEnvelopeSerializer implements w4.z_2 {
    public static final ConfigBackupEnvelopeSerializer INSTANCE = new ConfigBackupEnvelopeSerializer();
    private static final u4.e_2 descriptor;

    static {
        w4.r0_2 serialDescriptor = new w4.r0_2("com.braroro.app.core.ConfigBackupCodec.BackupEnvelope", INSTANCE, 4);
        serialDescriptor.l("format", false);
        serialDescriptor.l("version", false);
        serialDescriptor.l("createdAt", false);
        serialDescriptor.l("entries", false);
        descriptor = serialDescriptor;
    }

    public final s4.a_2[] childSerializers() {
        s4.a_2[] serializers = BackupEnvelope.$childSerializers;
        // Entries are listed in element index order. Only entries, at slot 3, takes its serializer
        // from BackupEnvelope.$childSerializers.
        return new s4.a_2[]{w4.c1_2.a, w4.e0_2.a, w4.k0_2.a, serializers[3]};
    }

    public Object deserialize(v4.d_2 decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        u4.e_2 serialDescriptor = descriptor;
        v4.b_2 composite = decoder.b_4(serialDescriptor);
        s4.a_2[] serializers = BackupEnvelope.$childSerializers;
        String format = null;
        List entries = null;
        long createdAt = 0;
        int version = 0;
        boolean reading = true;
        // One bit per element read: 1 format, 2 version, 4 createdAt, 8 entries. An envelope with
        // all four elements gives 15, and the constructor receives this mask with the values.
        int mask = 0;
        while (reading) {
            int index = composite.l(serialDescriptor);
            // -1 ends the loop. Any index outside 0 to 3 throws s4.d_2.
            if (index == -1) {
                reading = false;
            } else if (index == 0) {
                format = composite.i(serialDescriptor, 0);
                mask |= 1;
            } else if (index == 1) {
                version = composite.o(serialDescriptor, 1);
                mask |= 2;
            } else if (index == 2) {
                createdAt = composite.d0(serialDescriptor, 2);
                mask |= 4;
            } else if (index != 3) {
                throw new s4.d_2(index);
            } else {
                // The earlier entries value is passed in, so a repeated index 3 is decoded with
                // the previous result available.
                entries = (List) composite.S(serialDescriptor, 3, serializers[3], entries);
                mask |= 8;
            }
        }
        composite.a(serialDescriptor);
        return new BackupEnvelope(mask, format, version, createdAt, entries);
    }

    public u4.e_2 getDescriptor() {
        return descriptor;
    }

    /**
     * All four elements are written every time, in descriptor index order.
     */
    public void serialize(v4.e_2 encoder, Object value) {
        BackupEnvelope backupEnvelope = (BackupEnvelope) value;
        Intrinsics.checkNotNullParameter(backupEnvelope, "value");
        u4.e_2 serialDescriptor = descriptor;
        v4.c_2 composite = encoder.b(serialDescriptor);
        s4.a_2[] serializers = BackupEnvelope.$childSerializers;
        composite.J(serialDescriptor, 0, backupEnvelope.format);
        composite.W(1, backupEnvelope.version, serialDescriptor);
        composite.s(serialDescriptor, 2, backupEnvelope.createdAt);
        composite.x(serialDescriptor, 3, serializers[3], backupEnvelope.entries);
        composite.a(serialDescriptor);
    }

    public s4.a_2[] typeParametersSerializers() {
        return w4.p0_2.b;
    }
}
