/*
 * Puts a NavigationBackAnimator's view back to rest when an animation ends, clearing horizontal
 * translation and re-applying back progress 0 with the stored swipe side and gravity.
 */
package app.backnav;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class SlideAnimatorListener extends AnimatorListenerAdapter {
    public final NavigationBackAnimator fragment;
    public final int gravity;
    public final boolean isStart;

    public SlideAnimatorListener(NavigationBackAnimator navigationBackAnimator, boolean isStart, int gravity) {
        this.fragment = navigationBackAnimator;
        this.isStart = isStart;
        this.gravity = gravity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.fragment.navView.setTranslationX(0.0f);
        // When the interpolator maps 0 to 0, both lerps give 0, so the view and its children
        // return to scale 1.
        this.fragment.applyBackProgress(0.0f, this.isStart, this.gravity);
    }
}
