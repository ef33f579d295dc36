package app.tunnel.ui;

import w4.o0;

/**
 * Kinds 15 to 20 of ValueProvider: kotlinx-serialization internals (the Unit object's descriptor and
 * the Json element serializers' descriptors) that the shrinker merged into the app's lambda class.
 * Only the library copy in app/tunnel2/ObjectMapper builds these kinds; the real library holds them.
 */
final class ValueProviderLibrary {
    public final int kind;

    public ValueProviderLibrary(int kind) {
        this.kind = kind;
    }

    public ValueProviderLibrary(o0 unused) {
        this.kind = 15;
    }

    public final Object invoke() {
            switch (this.kind) {
                case 15:
                    // Descriptor of the Unit object, with no elements
                    u4.h_2 kind = u4.h_2.h;
                    u4.e_2[] descriptors = new u4.e_2[0];
                    if (kotlin.text.StringsKt.isBlank("kotlin.Unit")) {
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
    }
}
