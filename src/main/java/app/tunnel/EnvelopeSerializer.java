package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Field indexes 0 to 5 follow the registration order below: format, version, name, strategy,
 * primary, secondary.
 */
public final class EnvelopeSerializer implements w4.z_2 {
    public static final EnvelopeSerializer INSTANCE;

    private static final u4.e_2 descriptor;

    static {
        EnvelopeSerializer envelopeSerializer = new EnvelopeSerializer();
        INSTANCE = envelopeSerializer;
        // The count 6 must match the six fields registered next. Indexes in deserialize and
        // serialize depend on this order.
        w4.r0_2 serialClassDescImpl = new w4.r0_2("com.braroro.app.core.LoadBalanceBundleCodec.Envelope", envelopeSerializer, 6);
        serialClassDescImpl.l("format", false);
        serialClassDescImpl.l("version", false);
        serialClassDescImpl.l("name", false);
        // strategy is the only field registered with true, which is why serialize may leave it
        // out.
        serialClassDescImpl.l("strategy", true);
        serialClassDescImpl.l("primary", false);
        serialClassDescImpl.l("secondary", false);
        descriptor = serialClassDescImpl;
    }

    @Override
    public final s4.a_2[] childSerializers() {
        w4.c1_2 stringSerializer = w4.c1_2.a;
        // The entries must stay in descriptor index order. Index 1, version, uses a different
        // serializer from the five string fields.
        return new s4.a_2[]{stringSerializer, w4.e0_2.a, stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(v4.d_2 decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        u4.e_2 descriptor = EnvelopeSerializer.descriptor;
        v4.b_2 compositeDecoder = decoder.b_4(descriptor);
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
            // -1 ends the loop. Any index outside 0 to 5 throws s4.d_2 carrying that index.
            int index = compositeDecoder.l(descriptor);
            switch (index) {
                case -1:
                    reading = false;
                    continue;
                case 0:
                    format = compositeDecoder.i(descriptor, 0);
                    seenFields |= 1;
                    continue;
                case 1:
                    version = compositeDecoder.o(descriptor, 1);
                    seenFields |= 2;
                    continue;
                case 2:
                    name = compositeDecoder.i(descriptor, 2);
                    seenFields |= 4;
                    continue;
                case 3:
                    strategy = compositeDecoder.i(descriptor, 3);
                    seenFields |= 8;
                    continue;
                case 4:
                    primary = compositeDecoder.i(descriptor, 4);
                    seenFields |= 16;
                    continue;
                case 5:
                    secondary = compositeDecoder.i(descriptor, 5);
                    seenFields |= 32;
                    continue;
                default:
                    throw new s4.d_2(index);
            }
        }
        compositeDecoder.a(descriptor);
        // seenFields goes in first. With every field present except strategy, it is 1 + 2 + 4 + 16
        // + 32 = 55.
        return new LoadBalanceEnvelope(seenFields, format, version, name, strategy, primary, secondary);
    }

    @Override
    public final u4.e_2 getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(v4.e_2 encoder, Object value) {
        // The cast runs before the null check, so a value of another type fails here with
        // ClassCastException.
        LoadBalanceEnvelope loadBalanceEnvelope = (LoadBalanceEnvelope) value;
        Intrinsics.checkNotNullParameter(loadBalanceEnvelope, "value");
        u4.e_2 descriptor = EnvelopeSerializer.descriptor;
        v4.c_2 compositeEncoder = encoder.b(descriptor);
        compositeEncoder.J(descriptor, 0, loadBalanceEnvelope.format);
        compositeEncoder.W(1, loadBalanceEnvelope.version, descriptor);
        compositeEncoder.J(descriptor, 2, loadBalanceEnvelope.name);
        // The strategy is left out when it holds its default, unless defaults are to be written
        if (compositeEncoder.c0(descriptor) || !Intrinsics.areEqual(loadBalanceEnvelope.strategy, "WEIGHTED")) {
            compositeEncoder.J(descriptor, 3, loadBalanceEnvelope.strategy);
        }
        compositeEncoder.J(descriptor, 4, loadBalanceEnvelope.primary);
        compositeEncoder.J(descriptor, 5, loadBalanceEnvelope.secondary);
        compositeEncoder.a(descriptor);
    }

    @Override
    public final s4.a_2[] typeParametersSerializers() {
        return w4.p0_2.b;
    }
}
