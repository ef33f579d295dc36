/*
 * Maps each ThemeMode constant's ordinal to a case number starting at 1 for switch statements,
 * skipping any constant missing at runtime.
 */
package app.tunnel;

import com.braroro.app.data.model.ThemeMode;

public abstract class ThemeModeMap {
    public static final int[] $SwitchMap$com$braroro$app$data$model$ThemeMode;

    static {
        // Ordinals left unset keep the array default 0, which matches no case.
        int[] map = new int[ThemeMode.values().length];
        try {
            map[ThemeMode.SYSTEM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ThemeMode.LIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[ThemeMode.DARK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$braroro$app$data$model$ThemeMode = map;
    }
}
