/*
 * Tracks one touch gesture through four shared holders: down X, down Y, last Y and a moved flag.
 * On down it records the position and asks parents not to intercept; on move it marks the gesture
 * moved once it passes touchSlop on either axis and keeps parents out only while the view can
 * still scroll in the drag direction; up and cancel hand interception back. An up with no movement
 * on a clickable preview becomes performClick.
 */
package app.ui.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the parent keep its touch events unless the view can still scroll in the drag
 * direction, and turns a tap without movement into a click.
 */
public final class ScrollTouchListener implements View.OnTouchListener {
    public final kotlin.jvm.internal.Ref.FloatRef downX;
    public final kotlin.jvm.internal.Ref.FloatRef downY;
    public final kotlin.jvm.internal.Ref.FloatRef lastY;
    public final kotlin.jvm.internal.Ref.BooleanRef moved;
    public final HtmlPreview preview;

    public ScrollTouchListener(kotlin.jvm.internal.Ref.FloatRef touchState, kotlin.jvm.internal.Ref.FloatRef touchState2, kotlin.jvm.internal.Ref.FloatRef touchState3, kotlin.jvm.internal.Ref.BooleanRef gestureState, HtmlPreview htmlPreview) {
        this.downX = touchState;
        this.downY = touchState2;
        this.lastY = touchState3;
        this.moved = gestureState;
        this.preview = htmlPreview;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z;
        int slop = this.preview.touchSlop;
        int actionMasked = motionEvent.getActionMasked();
        kotlin.jvm.internal.Ref.FloatRef touchState = this.lastY;
        kotlin.jvm.internal.Ref.BooleanRef gestureState = this.moved;
        kotlin.jvm.internal.Ref.FloatRef touchState2 = this.downY;
        kotlin.jvm.internal.Ref.FloatRef touchState3 = this.downX;
        // Action codes are MotionEvent's: 0 down, 1 up, 2 move, 3 cancel; down is handled after
        // this block.
        if (actionMasked != 0) {
            HtmlPreview htmlPreview = this.preview;
            if (actionMasked == 1) {
                kotlin.jvm.internal.Intrinsics.checkNotNull(view);
                HtmlPreview.requestDisallowInterceptOnParents(view, false);
                // A tap counts only if no move crossed slop, e.g. with slop 8 a 5 px drift still
                // clicks and a 9 px one does not; returning true consumes the up event.
                if (htmlPreview.clickable && !gestureState.element) {
                    view.performClick();
                    return true;
                }
            } else {
                if (actionMasked == 2) {
                    // Distance is measured from the down point, not the previous move, so slow
                    // drift still adds up past slop; once set, moved stays true until the next
                    // down.
                    if (Math.abs(motionEvent.getX() - touchState3.element) > slop || Math.abs(motionEvent.getY() - touchState2.element) > slop) {
                        gestureState.element = true;
                    }
                    // A finger moving up (Y falling) checks whether the view can scroll further
                    // down (1), otherwise up (-1); e.g. last Y 300 and now 280 checks direction 1,
                    // and an unchanged Y checks -1.
                    if (touchState.element > motionEvent.getY()) {
                        z = true;
                    } else {
                        z = false;
                    }
                    kotlin.jvm.internal.Intrinsics.checkNotNull(view);
                    HtmlPreview.requestDisallowInterceptOnParents(view, view.canScrollVertically(z ? 1 : -1));
                    // Updated after the direction check so the next move compares against this
                    // one.
                    touchState.element = motionEvent.getY();
                    // Returning false lets the view's own handling run, so it still scrolls.
                    return false;
                }
                if (actionMasked == 3) {
                    kotlin.jvm.internal.Intrinsics.checkNotNull(view);
                    HtmlPreview.requestDisallowInterceptOnParents(view, false);
                    return false;
                }
            }
            return false;
        }
        touchState3.element = motionEvent.getX();
        touchState2.element = motionEvent.getY();
        touchState.element = motionEvent.getY();
        gestureState.element = false;
        kotlin.jvm.internal.Intrinsics.checkNotNull(view);
        // Claims the gesture at down so a parent cannot take it before the first move decides the
        // scroll direction.
        HtmlPreview.requestDisallowInterceptOnParents(view, true);
        return false;
    }
}
