/*
 * Supplies one value per kind code: Unit, a serializer for one of eleven enum types, the path of
 * the dnstt native library, a TLS socket factory, or a loaded Android key store. Each invoke calls
 * the factory again, and the class keeps no result of its own. Any throwable, checked or not,
 * leaves invoke through rethrow with its original type.
 */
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
                // Kinds 1 to 11 each return one enum's serializer. The mapping is fixed by these
                // numbers, so changing one changes what every caller passing that code receives.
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
                    // This only builds the path inside the app's native library directory; whether
                    // the file exists is not checked.
                    return new File(AppServices.getAppContext().getApplicationInfo().nativeLibraryDir, "libdnstt.so");
                case 13:
                    // The context gets no key managers (null) and a single PermissiveTrustManager,
                    // and every call builds a new SSLContext and factory.
                    PermissiveTrustManager[] managers = {new PermissiveTrustManager(0)};
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, (TrustManager[]) managers, new SecureRandom());
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
                    return socketFactory;
                case 14:
                    // load(null) must be called before an Android key store instance can be used;
                    // otherwise its methods throw KeyStoreException.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    return keyStore;
                default:
                    // Kinds 15 to 20 (kotlinx-serialization descriptors) are in ValueProviderLibrary.
                    throw new IllegalArgumentException("ValueProvider kind " + this.kind);
            }
        } catch (Throwable throwable) {
            // The IllegalArgumentException thrown for an unknown kind also comes through here
            // unchanged.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable, checked ones included, is thrown
        // as it is. The RuntimeException return type only lets callers write throw rethrow(...),
        // and no value is ever returned.
        throw (T) thrown;
    }
}
