/*
 * One Function1 class whose behavior is chosen by kind at construction. The kinds cover
 * byte-to-text formatting, reading X.509 peer certificates from an SSL socket, unwrapping a cause,
 * configuring a JSON builder, building the JSON element descriptor and rendering a JSON object
 * entry. invoke casts its argument to the type the kind expects, so a mismatched argument fails
 * with ClassCastException. Anything thrown inside leaves unchanged through rethrow.
 */
package app.tunnel2;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import app.tunnel.ui.ValueProvider;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlinx.serialization.descriptors.SerialDescriptor;

public final class ObjectMapper implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public ObjectMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    // Masking with 255 reads the byte as unsigned, so -56 becomes 200 and the
                    // result is "200" rather than "-56".
                    byte byteValue = ((Byte) obj).byteValue();
                    return String.valueOf(byteValue & 255);
                case 1:
                    byte octet = ((Byte) obj).byteValue();
                    return String.valueOf(octet & 255);
                case 2:
                    SSLSocket socket = (SSLSocket) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "socket");
                    // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
                    // verified; that checked exception passes out through the catch below.
                    Certificate[] peerCertificates = socket.getSession().getPeerCertificates();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(peerCertificates, "getPeerCertificates(...)");
                    ArrayList arrayList = new ArrayList();
                    for (Certificate certificate : peerCertificates) {
                        // Non-X.509 certificates are dropped, so the list keeps only the X.509
                        // ones in peer order and may be empty.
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
                    // Only casts the socket and checks it for null; nothing is read from it.
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter((SSLSocket) obj, "it");
                    return Unit.INSTANCE;
                case 5:
                    byte hexByte = ((Byte) obj).byteValue();
                    // Formats the unsigned value as two lowercase hex digits, so -1 gives "ff" and
                    // 10 gives "0a".
                    return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(hexByte & 255)}, 1));
                case 6:
                    kotlinx.serialization.json.JsonBuilder jsonBuilder = (kotlinx.serialization.json.JsonBuilder) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
                    // The shrunk builder's fields d and b, read in JsonBuilder's declaration order
                    // (encodeDefaults, explicitNulls, ignoreUnknownKeys, isLenient).
                    jsonBuilder.setLenient(true);
                    // With explicitNulls off, null properties are omitted when encoding, and
                    // missing nullable properties decode as null.
                    jsonBuilder.setExplicitNulls(false);
                    return Unit.INSTANCE;
                case 7:
                    // Passes the Byte itself. Formatter treats a negative Byte as an unsigned
                    // 8-bit value for %x, so the output matches kind 5: -1 gives "ff".
                    return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
                case 8:
                    kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder descriptorBuilder = (kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(descriptorBuilder, "$this$buildSerialDescriptor");
                    // JsonElementSerializer's descriptor; the library defers each element descriptor
                    // through a private helper, here they are read when the lambda runs.
                    descriptorBuilder.element("JsonPrimitive", (SerialDescriptor) new ValueProvider(16).invoke(), CollectionsKt.emptyList(), false);
                    // The order of the element calls fixes each element's index in the descriptor,
                    // with JsonPrimitive at 0. Each element is added with no annotations and
                    // marked non-optional.
                    descriptorBuilder.element("JsonNull", (SerialDescriptor) new ValueProvider(17).invoke(), CollectionsKt.emptyList(), false);
                    descriptorBuilder.element("JsonLiteral", (SerialDescriptor) new ValueProvider(18).invoke(), CollectionsKt.emptyList(), false);
                    descriptorBuilder.element("JsonObject", (SerialDescriptor) new ValueProvider(19).invoke(), CollectionsKt.emptyList(), false);
                    descriptorBuilder.element("JsonArray", (SerialDescriptor) new ValueProvider(20).invoke(), CollectionsKt.emptyList(), false);
                    return Unit.INSTANCE;
                default:
                    // Takes a String key and a JsonElement value and renders them as one object
                    // member. printQuoted quotes and escapes the key, and the value appears in its
                    // toString form, so key a with value 1 becomes "a":1.
                    Map.Entry entry = (Map.Entry) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "<destruct>");
                    String str = (String) entry.getKey();
                    kotlinx.serialization.json.JsonElement value = (kotlinx.serialization.json.JsonElement) entry.getValue();
                    StringBuilder sb = new StringBuilder();
                    kotlinx.serialization.json.internal.StringOpsKt.printQuoted(sb, str);
                    sb.append(':');
                    sb.append(value);
                    String string = sb.toString();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                    return string;
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw keyword only gives the compiler a value
            // for this path.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions such as those from getPeerCertificates pass through i() unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no cast check happens and the original throwable
        // propagates.
        throw (T) thrown;
    }
}
