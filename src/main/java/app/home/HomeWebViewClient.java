/*
 * WebView client for the home screen's note view. After the page loads it moves focus off the
 * WebView and may schedule a height measurement. Every navigation is handed to
 * HomeFragment.openLink instead of loading inside the WebView.
 */
package app.home;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.NestedScrollView;

import kotlin.text.Regex;
import app.ui.binding2.PreferencesBinding;

public final class HomeWebViewClient extends WebViewClient {
    public final HomeFragment home;

    public HomeWebViewClient(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        if (webView != null) {
            HomeFragment fragment = this.home;
            // Only the current note view is handled; a replaced WebView that finishes loading
            // later is ignored.
            if (webView == fragment.noteWebView) {
                // Focus moves to the content scroll view so the loaded page does not keep input
                // focus.
                webView.clearFocus();
                PreferencesBinding binding = fragment.binding;
                if (binding != null) {
                    View contentGroup = (NestedScrollView) binding.contentGroup;
                    if (contentGroup != null) {
                        contentGroup.requestFocus();
                    }
                }
                // A height update is scheduled only for a visible, collapsed note, tagged with the
                // current noteVersion.
                if (fragment.noteVisible && !fragment.noteExpanded) {
                    fragment.scheduleHeightUpdate(webView, fragment.noteVersion);
                }
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String uri;
        if (webResourceRequest != null && (url = webResourceRequest.getUrl()) != null) {
            uri = url.toString();
        } else {
            uri = null;
        }
        Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
        this.home.openLink(uri);
        // Returning true tells the WebView not to load the address itself; a null request or URL
        // passes null to openLink.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
        this.home.openLink(str);
        return true;
    }
}
