package app.tunnel.ui;

import app.AppServices;
import com.braroro.app.data.model.AppLanguage;
import com.braroro.app.data.model.AutoPingMethod;
import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.InjectMode;
import com.braroro.app.data.model.LoadBalanceStrategy;
import com.braroro.app.data.model.SessionHistoryStatus;
import com.braroro.app.data.model.SlowDnsRecordType;
import com.braroro.app.data.model.ThemeMode;
import com.braroro.app.data.model.TlsMode;
import com.braroro.app.data.model.XrayNetwork;
import com.braroro.app.data.model.XrayProtocol;
import app.tunnel2.PermissiveTrustManager;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import w4.o0;

public final class ValueProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;

    public ValueProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    return kotlin.Unit.INSTANCE;
                case 1:
                    return AppLanguage.createSerializer();
                case 2:
                    return AutoPingMethod.createSerializer();
                case 3:
                    return ConfigType.createSerializer();
                case 4:
                    return InjectMode.createSerializer();
                case 5:
                    return LoadBalanceStrategy.createSerializer();
                case 6:
                    return SessionHistoryStatus.createSerializer();
                case 7:
                    return SlowDnsRecordType.createSerializer();
                case 8:
                    return ThemeMode.createSerializer();
                case 9:
                    return TlsMode.createSerializer();
                case 10:
                    return XrayNetwork.createSerializer();
                case 11:
                    return XrayProtocol.createSerializer();
                case 12:
                    return new File(AppServices.getAppContext().getApplicationInfo().nativeLibraryDir, "libdnstt.so");
                case 13:
                    PermissiveTrustManager[] managers = {new PermissiveTrustManager(0)};
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, (TrustManager[]) managers, new SecureRandom());
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
                    return socketFactory;
                case 14:
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    return keyStore;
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
