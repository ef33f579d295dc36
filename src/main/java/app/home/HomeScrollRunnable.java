/*
 * Runnable posted from the home screen, with kind choosing its job: kind 0 scrolls the content
 * back to the top, kind 1 forwards to the log panel when that panel is expanded, and any other
 * kind resumes logs. Each branch reads the fragment's state when it runs rather than when it was
 * posted.
 */
package app.home;

import androidx.core.widget.NestedScrollView;

import kotlin.text.Regex;
import app.diagnostics2.DeferredAction;
import app.diagnostics2.LogPanel;
import app.ui.binding2.PreferencesBinding;

public final class HomeScrollRunnable implements Runnable {
    public final int kind;
    public final HomeFragment home;

    public HomeScrollRunnable(HomeFragment homeFragment, int kind) {
        this.kind = kind;
        this.home = homeFragment;
    }

    @Override
    public final void run() {
        NestedScrollView contentGroup;
        switch (this.kind) {
            case 0:
                PreferencesBinding binding = this.home.binding;
                // The binding can be cleared between posting and running, so a destroyed view is
                // skipped.
                if (!(binding == null || (contentGroup = (NestedScrollView) binding.contentGroup) == null)) {
                    contentGroup.scrollTo(0, 0);
                    return;
                }
                return;
            case 1:
                HomeFragment menuFragment = this.home;
                if (menuFragment.binding != null) {
                    LogPanel logsController = menuFragment.logsController;
                    if (logsController != null && logsController.expanded) {
                        // The work is posted again onto the panel's outer scroll view, so
                        // DeferredAction kind 1 runs later on that view's queue.
                        logsController.outerScroll.post(new DeferredAction(logsController, 1));
                        return;
                    }
                    return;
                }
                return;
            default:
                HomeFragment fragment = this.home;
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                fragment.resumeLogs();
                return;
        }
    }
}
