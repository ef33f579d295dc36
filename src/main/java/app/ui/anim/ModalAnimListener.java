/*
 * Routes animator start, end and cancel events to different targets by a mode number, so one
 * listener class serves several animations. Mode 0 forwards all three events to a z0_2, mode 1
 * acts once on end, mode 2 recolors a checkbox group, mode 3 restarts a spinner animation and mode
 * 4 clears overlay layout state.
 */
package app.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;

public final class ModalAnimListener extends AnimatorListenerAdapter {
    public final int mode;
    public final Object target;

    public ModalAnimListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Always uses mode 0; the view argument is not kept.
     */
    public ModalAnimListener(z0_2 listener, View view) {
        this.mode = 0;
        this.target = listener;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (this.mode) {
            case 0:
                ((z0_2) this.target).b();
                return;
            case 4:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                // Cancel and end both clear C and p, so the layout is reset however the animation
                // stops.
                actionBarOverlayLayout.C = null;
                actionBarOverlayLayout.p = false;
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            case 0:
                ((z0_2) this.target).a();
                return;
            case 1:
                ((k1.p_2) this.target).m();
                // Removing itself means m runs once even if the same animator is started again.
                animator.removeListener(this);
                return;
            case 2:
                l1.f_2 checkBoxGroup = (l1.f_2) this.target;
                // Iterates over a copy so the group's list can change during the loop without a
                // ConcurrentModificationException.
                for (Object next : new ArrayList(checkBoxGroup.k)) {
                    ColorStateList colorStateList = ((w1.a_2) next).b.u;
                    if (colorStateList != null) {
                        y.a_2.h(checkBoxGroup, colorStateList);
                    }
                }
                return;
            case 3:
                l2.k_2 spinnerAnim = (l2.k_2) this.target;
                spinnerAnim.p();
                // Calls p before restarting r, so the animation loops by starting again after each
                // end.
                spinnerAnim.r.start();
                return;
            default:
                // Also covers any mode above 4 and any mode not listed for end events.
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.C = null;
                actionBarOverlayLayout.p = false;
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (this.mode) {
            case 0:
                ((z0_2) this.target).c();
                return;
            case 2:
                l1.f_2 checkBoxGroup = (l1.f_2) this.target;
                for (Object next : new ArrayList(checkBoxGroup.k)) {
                    MaterialCheckBox materialCheckBox = ((w1.a_2) next).b;
                    ColorStateList colorStateList = materialCheckBox.u;
                    if (colorStateList != null) {
                        // At start the color is resolved for the checkbox's y_3 state, falling
                        // back to the list's default color when that state has no entry.
                        y.a_2.g(checkBoxGroup, colorStateList.getColorForState(materialCheckBox.y_3, colorStateList.getDefaultColor()));
                    }
                }
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}
