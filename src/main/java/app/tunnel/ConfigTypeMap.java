/*
 * Builds an array once, when the class loads, that is indexed by ConfigType ordinal and maps SSH,
 * VMESS, VLESS and TROJAN to 1 through 4, so a switch over ConfigType can branch on small fixed
 * integers.
 */
package app.tunnel;

import com.braroro.app.data.model.ConfigType;

// Switch table mapping each ConfigType to its case index.
public abstract class ConfigTypeMap {
    public static final int[] $SwitchMap$com$braroro$app$data$model$ConfigType;

    static {
        // Sized to every ConfigType constant. Unlisted constants stay 0, as does any listed one
        // missing at run time, because its NoSuchFieldError is swallowed.
        int[] cases = new int[ConfigType.values().length];
        try {
            cases[ConfigType.SSH.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            cases[ConfigType.VMESS.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            cases[ConfigType.VLESS.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            cases[ConfigType.TROJAN.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$braroro$app$data$model$ConfigType = cases;
    }
}
