package app.compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour lookups of the screens, resolved against the context's theme. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The colour resource's value (ContextCompat.getColor). */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
