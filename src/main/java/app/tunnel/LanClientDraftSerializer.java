package app.tunnel;

/**
 * Serializer for LanClientDraft. Both fields are optional strings, and LanClientDraft's mask
 * constructor fills in their defaults.
 */
public final class LanClientDraftSerializer implements w4.z_2 {
    public static final LanClientDraftSerializer INSTANCE;
    private static final u4.e_2 descriptor;

    static {
        LanClientDraftSerializer lanClientDraftSerializer = new LanClientDraftSerializer();
        INSTANCE = lanClientDraftSerializer;
        // The order of these elements fixes indices 0 and 1 as used in deserialize and serialize.
        w4.r0_2 classDescriptor = new w4.r0_2("com.braroro.app.core.LanClientDraft", lanClientDraftSerializer, 2);
        classDescriptor.l("host", true);
        classDescriptor.l("port", true);
        descriptor = classDescriptor;
    }

    @Override
    public final s4.a_2[] childSerializers() {
        s4.a_2 stringSerializer = w4.c1_2.a;
        return new s4.a_2[]{stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(v4.d_2 decoder) {
        y3.j.e(decoder, "decoder");
        u4.e_2 classDescriptor = descriptor;
        v4.b_2 composite = decoder.b_4(classDescriptor);
        String host = null;
        String port = null;
        boolean reading = true;
        // Bit 1 marks host as read and bit 2 marks port. A missing bit makes the constructor use
        // "" or "8788".
        int presentMask = 0;
        while (reading) {
            int elementIndex = composite.l(classDescriptor);
            if (elementIndex == -1) {
                reading = false;
            } else if (elementIndex == 0) {
                host = composite.i(classDescriptor, 0);
                presentMask |= 1;
            } else {
                // Any index other than -1, 0 or 1 is rejected.
                if (elementIndex != 1) {
                    throw new s4.d_2(elementIndex);
                }
                port = composite.i(classDescriptor, 1);
                presentMask |= 2;
            }
        }
        composite.a(classDescriptor);
        return new LanClientDraft(presentMask, host, port);
    }

    @Override
    public final u4.e_2 getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(v4.e_2 encoder, Object obj) {
        LanClientDraft value = (LanClientDraft) obj;
        y3.j.e(value, "value");
        String port = value.port;
        String host = value.host;
        v4.c_2 composite = encoder.b(descriptor);
        // Defaults are only written when the format asks for them
        if (composite.c0(descriptor) || !y3.j.a(host, "")) {
            composite.J(descriptor, 0, host);
        }
        // This literal must match LanClientDraft's default, otherwise an omitted port would decode
        // to a different value.
        if (composite.c0(descriptor) || !y3.j.a(port, "8788")) {
            composite.J(descriptor, 1, port);
        }
        composite.a(descriptor);
    }

    @Override
    public final s4.a_2[] typeParametersSerializers() {
        return w4.p0_2.b;
    }
}
