package app.tunnel2;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import app.tunnel.ui.ValueProvider;

import k3.Unit;

public final class ObjectMapper implements x3.l_2 {
    public final int kind;

    public ObjectMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object i(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    byte byteValue = ((Byte) obj).byteValue();
                    return String.valueOf(byteValue & 255);
                case 1:
                    byte octet = ((Byte) obj).byteValue();
                    return String.valueOf(octet & 255);
                case 2:
                    SSLSocket socket = (SSLSocket) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "socket");
                    Certificate[] peerCertificates = socket.getSession().getPeerCertificates();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(peerCertificates, "getPeerCertificates(...)");
                    ArrayList arrayList = new ArrayList();
                    for (Certificate certificate : peerCertificates) {
                        if (certificate instanceof X509Certificate) {
                            arrayList.add(certificate);
                        }
                    }
                    return arrayList;
                case 3:
                    Throwable throwable = (Throwable) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(throwable, "it");
                    return throwable.getCause();
                case 4:
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter((SSLSocket) obj, "it");
                    return Unit.a;
                case 5:
                    byte hexByte = ((Byte) obj).byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(hexByte & 255)}, 1));
                case 6:
                    x4.h_2 jsonBuilder = (x4.h_2) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
                    jsonBuilder.d = true;
                    jsonBuilder.b = false;
                    return Unit.a;
                case 7:
                    return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
                case 8:
                    u4.a_2 descriptorBuilder = (u4.a_2) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(descriptorBuilder, "$this$buildSerialDescriptor");
                    u4.a_2.a(descriptorBuilder, "JsonPrimitive", new x4.o_2(new ValueProvider(16)));
                    u4.a_2.a(descriptorBuilder, "JsonNull", new x4.o_2(new ValueProvider(17)));
                    u4.a_2.a(descriptorBuilder, "JsonLiteral", new x4.o_2(new ValueProvider(18)));
                    u4.a_2.a(descriptorBuilder, "JsonObject", new x4.o_2(new ValueProvider(19)));
                    u4.a_2.a(descriptorBuilder, "JsonArray", new x4.o_2(new ValueProvider(20)));
                    return Unit.a;
                default:
                    Map.Entry entry = (Map.Entry) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "<destruct>");
                    String str = (String) entry.getKey();
                    x4.l_2 value = (x4.l_2) entry.getValue();
                    StringBuilder sb = new StringBuilder();
                    y4.v_2.a(sb, str);
                    sb.append(':');
                    sb.append(value);
                    String string = sb.toString();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                    return string;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions such as those from getPeerCertificates pass through i() unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
