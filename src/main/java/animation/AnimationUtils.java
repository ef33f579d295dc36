/*
 * Shared interpolators and linear interpolation helpers: lerp and lerpInt map a fraction onto a
 * start-stop range, and lerpClamped does so over only part of the fraction range.
 */
package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolation.CurveInterpolator;

public abstract class AnimationUtils {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final CurveInterpolator standardInterpolator;
    public static final CurveInterpolator emphasizedInterpolator;

    /**
     * Math.round rounds halves up, so lerpInt(0, 10, 0.25f) gives round(2.5) = 3.
     */
    public static final int lerpInt(int start, int stop, float fraction) {
        return Math.round(fraction * (stop - start)) + start;
    }

    public static final float lerpClamped(float start, float stop, float startFrac, float endFrac, float fraction) {
        if (fraction <= startFrac) {
            return start;
        } else {
            // Outside [startFrac, endFrac] the end values are returned, and inside it the fraction
            // is rescaled: lerpClamped(0, 100, 0.2f, 0.6f, 0.4f) gives 50. Equal bounds never
            // divide by zero, because every fraction meets one of the first two tests.
            return fraction >= endFrac ? stop : lerp(start, stop, (fraction - startFrac) / (endFrac - startFrac));
        }
    }

    public static final float lerp(float start, float stop, float fraction) {
        return (stop - start) * fraction + start;
    }

    static {
        standardInterpolator = new CurveInterpolator();
        new CurveInterpolator(CurveInterpolator.ALTERNATE_CURVE);
        emphasizedInterpolator = new CurveInterpolator(CurveInterpolator.EMPHASIZED_CURVE);
        new DecelerateInterpolator();
    }
}
