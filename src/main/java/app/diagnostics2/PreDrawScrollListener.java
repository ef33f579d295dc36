/*
 * One-shot pre-draw hook that restores a LogPanel's scroll position: it unregisters itself, then
 * scrolls either to the bottom or to a saved offset clamped to the scroll range. pending is raised
 * around the scroll so ScrollChangeListener ignores the programmatic move, and followTail is
 * recomputed afterwards.
 */
package app.diagnostics2;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.widget.NestedScrollView;

import app.ssh.StateHolder;

public final class PreDrawScrollListener implements ViewTreeObserver.OnPreDrawListener {
    public final LogPanel owner;
    public final boolean scrollToEnd;
    public final int scrollOffset;

    public PreDrawScrollListener(LogPanel logPanel, boolean scrollToEnd, int scrollOffset) {
        this.owner = logPanel;
        this.scrollToEnd = scrollToEnd;
        this.scrollOffset = scrollOffset;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        LogPanel logPanel = this.owner;
        NestedScrollView nestedScrollView = logPanel.logScroll;
        View view = logPanel.logText;
        // Removing a listener from a dead observer throws IllegalStateException, hence the isAlive
        // check.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        if (logPanel.preDrawListener == this) {
            logPanel.preDrawListener = null;
        }
        View childAt = nestedScrollView.getChildAt(0);
        // Maximum scroll is content height minus viewport height, floored at 0: with content 1200
        // and viewport 800 it is 400, so offset 150 scrolls to 150 and offset 500 falls back to
        // 400.
        int height = (childAt != null ? childAt.getHeight() : 0) - nestedScrollView.getHeight();
        if (height < 0) {
            height = 0;
        }
        boolean toEnd = this.scrollToEnd;
        int offset = this.scrollOffset;
        int target = height;
        if (!toEnd && offset <= height) {
            target = offset;
        }
        StateHolder stateHolder = logPanel.holder;
        if (stateHolder != null) {
            nestedScrollView.removeCallbacks(stateHolder);
        }
        logPanel.holder = null;
        logPanel.pending = true;
        if (toEnd) {
            logPanel.scrollToBottom();
        } else {
            nestedScrollView.scrollTo(0, target);
        }
        logPanel.pending = false;
        if (toEnd) {
            StateHolder stateHolder2 = new StateHolder(logPanel);
            logPanel.holder = stateHolder2;
            nestedScrollView.post(stateHolder2);
        }
        // With no scroll range (height 0) the panel follows the tail even after an offset restore.
        logPanel.followTail = toEnd || height == 0;
        return true;
    }
}
