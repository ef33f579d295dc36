package app.dialog;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;

/**
 * A {@link android.view.View.OnTouchListener} which takes any touch events that occur outside of the
 * dialog content, and passes them to the dialog.
 */
public final class OutsideTouchListener implements View.OnTouchListener {
    /**
     * Only the left and top of the outset are kept, because the content bounds are rebuilt from
     * the content view on every touch.
     */
    public final AlertDialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public OutsideTouchListener(AlertDialog dialog, Rect outsetRect) {
        this.dialog = dialog;
        this.left = outsetRect.left;
        this.top = outsetRect.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        View contentContainer = v.findViewById(android.R.id.content);
        // Content bounds in the touched view's coordinates, shifted by the inset. With left 24 and
        // a content view at x 0 and 300 wide, the bounds run from x 24 to x 324.
        RectF dialogBounds =
                new RectF(
                        left + contentContainer.getLeft(),
                        top + contentContainer.getTop(),
                        left + contentContainer.getLeft() + contentContainer.getWidth(),
                        top + contentContainer.getTop() + contentContainer.getHeight());
        // Returning false leaves touches inside the content to normal dispatch.
        if (dialogBounds.contains(event.getX(), event.getY())) {
            return false;
        }
        MotionEvent outsideEvent = MotionEvent.obtain(event);
        // A lift outside the content is reported to the dialog as ACTION_OUTSIDE.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Turn the event into a down event placed just past the touch slop, outside the window.
            outsideEvent.setAction(MotionEvent.ACTION_DOWN);
            outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        // Propagate the touch event to the dialog.
        v.performClick();
        return dialog.onTouchEvent(outsideEvent);
    }
}
