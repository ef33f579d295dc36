package app.ui.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the parent keep its touch events unless the view can still scroll in the drag
 * direction, and turns a tap without movement into a click.
 */
public final class ScrollTouchListener implements View.OnTouchListener {
    public final y3.p_2 downX;
    public final y3.p_2 downY;
    public final y3.p_2 lastY;
    public final y3.o_2 moved;
    public final HtmlPreview preview;

    public ScrollTouchListener(y3.p_2 touchState, y3.p_2 touchState2, y3.p_2 touchState3, y3.o_2 gestureState, HtmlPreview htmlPreview) {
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
        y3.p_2 touchState = this.lastY;
        y3.o_2 gestureState = this.moved;
        y3.p_2 touchState2 = this.downY;
        y3.p_2 touchState3 = this.downX;
        // Action codes: 0 is DOWN, 1 is UP, 2 is MOVE and 3 is CANCEL.
        if (actionMasked != 0) {
            HtmlPreview htmlPreview = this.preview;
            if (actionMasked == 1) {
                y3.j.b(view);
                HtmlPreview.requestDisallowIntercept(view, false);
                // A tap clicks only when clickable is set and movement never exceeded slop. The
                // parent is released first either way.
                if (htmlPreview.clickable && !gestureState.b) {
                    view.performClick();
                    return true;
                }
            } else {
                if (actionMasked == 2) {
                    // Movement beyond slop on either axis, measured from the DOWN point, marks the
                    // gesture as moved and cancels the tap-to-click.
                    if (Math.abs(motionEvent.getX() - touchState3.b) > slop || Math.abs(motionEvent.getY() - touchState2.b) > slop) {
                        gestureState.b = true;
                    }
                    // A finger moving up (y decreasing) checks direction 1. The parent may
                    // intercept once the view cannot scroll that way.
                    if (touchState.b > motionEvent.getY()) {
                        z = true;
                    } else {
                        z = false;
                    }
                    y3.j.b(view);
                    HtmlPreview.requestDisallowIntercept(view, view.canScrollVertically(z ? 1 : -1));
                    // lastY updates on every move, so direction follows the latest step, not the
                    // whole drag.
                    touchState.b = motionEvent.getY();
                    return false;
                }
                if (actionMasked == 3) {
                    y3.j.b(view);
                    HtmlPreview.requestDisallowIntercept(view, false);
                    return false;
                }
            }
            return false;
        }
        touchState3.b = motionEvent.getX();
        touchState2.b = motionEvent.getY();
        touchState.b = motionEvent.getY();
        gestureState.b = false;
        y3.j.b(view);
        // On DOWN the parent is blocked from intercepting until MOVE decides the scroll direction.
        HtmlPreview.requestDisallowIntercept(view, true);
        return false;
    }
}
