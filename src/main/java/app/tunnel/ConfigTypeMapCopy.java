/*
 * Builds, at class load, the same ordinal-indexed array as ConfigTypeMap, with SSH, VMESS, VLESS
 * and TROJAN mapped to 1 through 4 for switching over ConfigType.
 */
package app.tunnel;

import com.braroro.app.data.model.ConfigType;

// Switch table mapping each ConfigType to its case index.
public abstract class ConfigTypeMapCopy {
    public static final int[] $SwitchMap$com$braroro$app$data$model$ConfigType;

    static {
        // One slot per ConfigType constant. Slots for unlisted constants, or for listed ones whose
        // lookup raises a swallowed NoSuchFieldError, stay 0.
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
