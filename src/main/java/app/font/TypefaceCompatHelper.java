/*
 * Applies the configuration's font weight adjustment to a typeface; updatePaint uses a non-null
 * result in place of its own typeface.
 */
package app.font;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

public abstract class TypefaceCompatHelper {

    /**
     * Returns the typeface with the configuration's font weight adjustment applied, clamped
     * to 1..1000, or null when there is no adjustment to apply.
     */
    public static Typeface createWeightAdjustedTypeface(
            Configuration config, Typeface typeface) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int fontWeightAdjustment = config.fontWeightAdjustment;
            // Integer.MAX_VALUE is the platform's undefined adjustment, and both it and 0 mean
            // there is nothing to apply. Example: weight 700 plus 300 gives 1000, while 700 plus
            // 400 gives 1100, which is clamped to 1000.
            if (fontWeightAdjustment == Integer.MAX_VALUE
                    || fontWeightAdjustment == 0
                    || typeface == null) {
                return null;
            }
            int newWeight =
                    typeface.getWeight() + config.fontWeightAdjustment;
            newWeight =
                    newWeight < 1
                            ? 1
                            : newWeight > 1000
                                    ? 1000
                                    : newWeight;
            return Typeface.create(typeface, newWeight, typeface.isItalic());
        }

        return null;
    }
}
