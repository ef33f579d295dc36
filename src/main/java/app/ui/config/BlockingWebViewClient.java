/*
 * Both overloads, the String one and the WebResourceRequest one, return true, which tells the
 * WebView the load was handled so it loads nothing.
 */
package app.ui.config;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps the preview from navigating anywhere.
public final class BlockingWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        return true;
    }
}
