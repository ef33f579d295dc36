/*
 * Scales a NavigationView while a predictive back gesture progresses, so the sheet stretches or
 * shrinks horizontally and shrinks vertically in step with gesture progress. The constructor reads
 * the easing, durations and three maximum scale distances once from the view's context and
 * resources; applyBackProgress then turns a progress value into scales for the view and its
 * children. Children get a counter-scale so their content ends up with equal horizontal and
 * vertical scale.
 */
package app.backnav;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.activity.BackEventCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import animation.AnimationUtils;
import com.google.android.material.navigation.NavigationView;
import com.braroro.app.R;

import a.a_2;
import app.ui.anim.ViewStates;

import java.util.WeakHashMap;

public final class NavigationBackAnimator {
    public BackEventCompat backCallback;
    public final int closeDuration;
    public final int fastDuration;
    public final TimeInterpolator interpolator;
    public final int openDuration;
    /**
     * The three maxima are pixel distances; applyBackProgress divides them by the view's width or
     * height to get scale fractions.
     */
    public final float maxScaleXShrink;
    public final float maxScaleXGrow;
    public final float maxScaleY;
    public final NavigationView navView;

    public NavigationBackAnimator(NavigationView navigationView) {
        this.navView = navigationView;
        Context context = navigationView.getContext();
        this.interpolator = a_2.Q(context, R.attr.motionEasingStandardDecelerateInterpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        this.openDuration = a_2.P(context, R.attr.motionDurationMedium2, 300);
        this.closeDuration = a_2.P(context, R.attr.motionDurationShort3, 150);
        this.fastDuration = a_2.P(context, R.attr.motionDurationShort2, 100);
        Resources resources = navigationView.getResources();
        this.maxScaleXShrink = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.maxScaleXGrow = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.maxScaleY = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    public final void applyBackProgress(float progress, boolean swipeFromLeft, int gravity) {
        // Resolving against layout direction lets START and END drawers compare correctly with the
        // swipe edge in right-to-left layouts.
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, this.navView.getLayoutDirection());
        float interpolation = this.interpolator.getInterpolation(progress);
        WeakHashMap weakHashMap = ViewStates.states;
        NavigationView navigationView = this.navView;
        boolean grows = true;
        boolean isLeftGravity = (absoluteGravity & 3) == 3;
        int index = 0;
        // The sheet stretches when the swipe begins on the edge the sheet is attached to, and
        // shrinks otherwise.
        if (swipeFromLeft != isLeftGravity) {
            grows = false;
        }
        int width = navigationView.getWidth();
        int height = navigationView.getHeight();
        // Nothing is applied before the view has a size, which also avoids dividing by zero.
        if (((float) width) > 0.0f) {
            if (((float) height) > 0.0f) {
                // Example: a shrink distance of 24px on a 400px wide view gives shrinkX 0.06; at
                // interpolation 0.5, scaleXDelta is -0.03 and scaleX is 0.97.
                float shrinkX = this.maxScaleXShrink / ((float) width);
                float growX = this.maxScaleXGrow / ((float) width);
                float shrinkY = this.maxScaleY / ((float) height);
                // The sheet scales about its attached edge, so that edge stays in place.
                navigationView.setPivotX(isLeftGravity ? 0.0f : (float) width);
                float scaleXDelta = AnimationUtils.lerp(0.0f, grows ? growX : -shrinkX, interpolation);
                navigationView.setScaleX(1.0f + scaleXDelta);
                float scaleY = 1.0f - AnimationUtils.lerp(0.0f, shrinkY, interpolation);
                navigationView.setScaleY(scaleY);
                while (index < navigationView.getChildCount()) {
                    View childAt = navigationView.getChildAt(index);
                    // Child pivots are in child coordinates and land on the parent's opposite edge
                    // horizontally and on its top edge vertically.
                    childAt.setPivotX(isLeftGravity ? (float) ((width - childAt.getRight()) + childAt.getWidth()) : (float) (-childAt.getLeft()));
                    childAt.setPivotY((float) (-childAt.getTop()));
                    float childScaleY = 1.0f;
                    float childScaleX = grows ? 1.0f - scaleXDelta : 1.0f;
                    // Counter-scale children so their content keeps its proportions.
                    if (scaleY != 0.0f) {
                        // With the parent's scale included, each child's net vertical scale
                        // scaleY*childScaleY equals its net horizontal scale
                        // (1+scaleXDelta)*childScaleX, whether the sheet grows or shrinks.
                        // Example: delta 0.05 and scaleY 0.98 give childScaleX 0.95 and
                        // childScaleY about 1.018, so both net scales are about 0.9975.
                        childScaleY = ((1.0f + scaleXDelta) / scaleY) * childScaleX;
                    }
                    childAt.setScaleX(childScaleX);
                    childAt.setScaleY(childScaleY);
                    index++;
                }
            }
        }
    }
}
