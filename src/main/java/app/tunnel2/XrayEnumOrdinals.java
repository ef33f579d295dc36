/*
 * Builds three int tables indexed by enum ordinal, one each for XrayProtocol, XrayNetwork and
 * TlsMode. Each table maps the listed constants to case numbers starting at 1, and any constant
 * not listed stays 0. Callers index a table with ordinal() and get a number that does not depend
 * on the order the constants are declared in. The tables are filled once, when the class is
 * initialised.
 */
package app.tunnel2;

import com.braroro.app.data.model.TlsMode;
import com.braroro.app.data.model.XrayNetwork;
import com.braroro.app.data.model.XrayProtocol;

public abstract class XrayEnumOrdinals {
    public static final int[] $SwitchMap$com$braroro$app$data$model$XrayProtocol;
    public static final int[] $SwitchMap$com$braroro$app$data$model$XrayNetwork;
    public static final int[] $SwitchMap$com$braroro$app$data$model$TlsMode;

    static {
        int[] protocolMap = new int[XrayProtocol.values().length];
        try {
            // Catching NoSuchFieldError leaves a missing constant's slot at 0 instead of failing
            // class initialisation.
            protocolMap[XrayProtocol.VMESS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            protocolMap[XrayProtocol.VLESS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            protocolMap[XrayProtocol.TROJAN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$braroro$app$data$model$XrayProtocol = protocolMap;
        // The network table maps WS to 1, GRPC to 2, RAW to 3, XHTTP to 4 and HTTPUPGRADE to 5.
        int[] networkMap = new int[XrayNetwork.values().length];
        try {
            networkMap[XrayNetwork.WS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            networkMap[XrayNetwork.GRPC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            networkMap[XrayNetwork.RAW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            networkMap[XrayNetwork.XHTTP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            networkMap[XrayNetwork.HTTPUPGRADE.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$braroro$app$data$model$XrayNetwork = networkMap;
        // The TLS mode table maps TLS to 1, NONE to 2 and REALITY to 3.
        int[] tlsModeMap = new int[TlsMode.values().length];
        try {
            tlsModeMap[TlsMode.TLS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlsModeMap[TlsMode.NONE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlsModeMap[TlsMode.REALITY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$braroro$app$data$model$TlsMode = tlsModeMap;
    }
}
