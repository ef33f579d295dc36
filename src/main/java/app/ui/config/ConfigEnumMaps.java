/*
 * Builds three int tables, one for each of ConfigType, InjectMode and XrayProtocol, that map a
 * constant's ordinal to a small fixed case number so switch code can branch on the table entry
 * instead of the enum. Each table is filled once in the static initializer and then published
 * through a final field.
 */
package app.ui.config;

import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.InjectMode;
import com.braroro.app.data.model.XrayProtocol;

/**
 * Ordinal lookup tables used by switches over the config enums.
 */
public abstract class ConfigEnumMaps {
    /**
     * Indexed by ConfigType ordinal: SSH gives 1, VMESS 2, VLESS 3, TROJAN 4; an ordinal with no
     * entry stays 0.
     */
    public static final int[] $SwitchMap$com$braroro$app$data$model$ConfigType;
    public static final int[] $SwitchMap$com$braroro$app$data$model$InjectMode;
    public static final int[] $SwitchMap$com$braroro$app$data$model$XrayProtocol;

    static {
        // Sized from values().length so every ordinal has a slot. A constant missing at run time
        // throws NoSuchFieldError, which is caught so the other entries are still filled and that
        // slot stays 0.
        int[] configTypeMap = new int[ConfigType.values().length];
        try {
            configTypeMap[ConfigType.SSH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            configTypeMap[ConfigType.VMESS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            configTypeMap[ConfigType.VLESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            configTypeMap[ConfigType.TROJAN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$braroro$app$data$model$ConfigType = configTypeMap;
        int[] injectModeMap = new int[InjectMode.values().length];
        try {
            injectModeMap[InjectMode.SLOWDNS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            injectModeMap[InjectMode.PROXY_SNI.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$braroro$app$data$model$InjectMode = injectModeMap;
        int[] xrayProtocolMap = new int[XrayProtocol.values().length];
        try {
            xrayProtocolMap[XrayProtocol.VMESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            xrayProtocolMap[XrayProtocol.VLESS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            xrayProtocolMap[XrayProtocol.TROJAN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$braroro$app$data$model$XrayProtocol = xrayProtocolMap;
    }
}
