package app.tunnel.ui;

import w4.o0;

/**
 * Kinds 15 to 20 of ValueProvider: kotlinx-serialization internals (the Unit object's descriptor and
 * the Json element serializers' descriptors) that the shrinker merged into the app's lambda class.
 * Only the library copy in app/tunnel2/ObjectMapper builds these kinds; the real library holds them.
 */
public final class ValueProvider implements x3.a_2 {
    public final int kind;

    public ValueProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object a() {
        try {
            switch (this.kind) {
                case 15:
                    // Descriptor of the Unit object, with no elements
                    u4.h_2 kind = u4.h_2.h;
                    u4.e_2[] descriptors = new u4.e_2[0];
                    if (g4.p_2.s0("kotlin.Unit")) {
                        throw new IllegalArgumentException("Blank serial names are prohibited");
                    }
                    if (kind.equals(u4.h_2.e)) {
                        throw new IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
                    }
                    u4.a_2 builder = new u4.a_2("kotlin.Unit");
                    return new u4.f_2("kotlin.Unit", kind, builder.b.size(), l3.g_2.g0(descriptors), builder);
                case 16:
                    return x4.c0_2.b;
                case 17:
                    return x4.v_2.b;
                case 18:
                    return x4.s_2.b;
                case 19:
                    return x4.z_2.b;
                default:
                    return x4.g_2.b;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public ValueProvider(o0 unused) {
        this.kind = 15;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
