/*
 * Runnable tied to one WebView, with kind choosing the job: kind 0 schedules a height update with
 * the current noteVersion, and any other kind invalidates the view. Both act only while that
 * WebView is still the fragment's noteWebView, so work posted for a replaced view is dropped.
 */
package app.home;

import android.webkit.WebView;

public final class WebViewRunnable implements Runnable {
    public final int kind;
    public final HomeFragment home;
    public final WebView webView;

    public WebViewRunnable(HomeFragment homeFragment, WebView webView, int kind) {
        this.kind = kind;
        this.home = homeFragment;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HomeFragment fragment = this.home;
                WebView noteView = fragment.noteWebView;
                WebView target = this.webView;
                if (noteView == target) {
                    // noteVersion is read when this runs, not when it was posted.
                    fragment.scheduleHeightUpdate(target, fragment.noteVersion);
                    return;
                }
                return;
            default:
                if (this.home.noteWebView == this.webView) {
                    ((WebView) this.webView).invalidate();
                    return;
                }
                return;

        }
    }
}
