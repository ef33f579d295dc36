/*
 * Decides from the user's scrolling whether a LogPanel keeps following new log lines. Scrolls made
 * while pending is set are ignored; an upward scroll turns following off and cancels any queued
 * StateHolder, and reaching the bottom turns it back on.
 */
package app.diagnostics2;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import app.ssh.StateHolder;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final LogPanel owner;

    public ScrollChangeListener(LogPanel logPanel) {
        this.owner = logPanel;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        LogPanel logPanel = this.owner;
        NestedScrollView nestedScrollView = logPanel.logScroll;
        if (logPanel.pending) {
            return;
        }
        if (scrollY < oldScrollY) {
            logPanel.followTail = false;
            StateHolder stateHolder = logPanel.holder;
            if (stateHolder != null) {
                nestedScrollView.removeCallbacks(stateHolder);
            }
            logPanel.holder = null;
            return;
        }
        // With density 3 the threshold is 6 px: content 2000, viewport 1000 and scrollY 995 leave
        // 5 px, so following resumes; a downward scroll further up leaves followTail as it was.
        View childAt = nestedScrollView.getChildAt(0);
        // Follow the tail again once the view is within 2dp of the bottom.
        if (childAt == null || childAt.getHeight() - nestedScrollView.getHeight() - nestedScrollView.getScrollY()
                <= (int) (logPanel.host.getResources().getDisplayMetrics().density * 2)) {
            logPanel.followTail = true;
        }
    }
}
