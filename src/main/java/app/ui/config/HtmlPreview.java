/*
 * Shows the contents of a text field as HTML in a WebView with JavaScript, DOM storage, file and
 * content access, network loads, cache and zoom turned off, and with a client that refuses
 * navigation. Construction configures the WebView, hides the text field's layout, shows the
 * container and renders once. loadContent reads the field, turns markup into filtered HTML or
 * plain text into escaped HTML, adds a style block with theme colors and loads the result. release
 * is a one-way teardown, after which loadContent does nothing; the dialog field is cleared there
 * or by DialogDismissListener.
 */
package app.ui.config;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.session.NoteEditorClickListener;
import app.ui.text.TextChangeListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class HtmlPreview {
    /**
     * Detects a full document, either a doctype or an html tag in any case and across lines; it
     * decides whether the style is inserted into the input or the input is wrapped in a new
     * document.
     */
    public static final kotlin.text.Regex DOCTYPE_PATTERN = new kotlin.text.Regex("(?is)<!doctype\\s+html|<html\\b");
    /**
     * Any opening or closing tag whose name starts with a letter, such as "<b>" or "</ p>". Text
     * like "3 < 4" has no match and is treated as plain text.
     */
    public static final kotlin.text.Regex TAG_PATTERN = new kotlin.text.Regex("<\\s*/?\\s*[A-Za-z][^>]*>");
    public final boolean clickable;
    public final FrameLayout container;
    /**
     * Set outside this class; release dismisses it, and DialogDismissListener clears it when that
     * same dialog closes.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    public final TextInputEditText input;
    /**
     * Once true it stays true; every later call of release or loadContent returns at once.
     */
    public boolean released;
    public final int touchSlop;
    public final WebView webView;

    public HtmlPreview(FrameLayout frameLayout, WebView webView, TextInputLayout textInputLayout, TextInputEditText textInputEditText, boolean clickable) {
        this.container = frameLayout;
        this.webView = webView;
        this.input = textInputEditText;
        this.clickable = clickable;
        // Scaled touch slop in pixels for this display.
        this.touchSlop = ViewConfiguration.get(webView.getContext()).getScaledTouchSlop();
        // 0 is fully transparent, so the container shows through, in line with the transparent
        // body background in the style.
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setNestedScrollingEnabled(true);
        // 1 is OVER_SCROLL_IF_CONTENT_SCROLLS.
        webView.setOverScrollMode(1);
        webView.setWebViewClient(new BlockingWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        // 2 is LOAD_NO_CACHE.
        settings.setCacheMode(2);
        settings.setLoadsImagesAutomatically(false);
        settings.setBlockNetworkImage(true);
        settings.setBlockNetworkLoads(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        textInputEditText.addTextChangedListener(new TextChangeListener(3, this));
        webView.setClickable(clickable);
        webView.setOnClickListener(new NoteEditorClickListener(7, this));
        // Fresh mutable cells owned only by this listener, so values can carry over between its
        // calls.
        webView.setOnTouchListener(new ScrollTouchListener(new kotlin.jvm.internal.Ref.FloatRef(), new kotlin.jvm.internal.Ref.FloatRef(), new kotlin.jvm.internal.Ref.FloatRef(), new kotlin.jvm.internal.Ref.BooleanRef(), this));
        if (this.released) {
            return;
        }
        // 8 is GONE and 0 is VISIBLE: the preview takes the input layout's place on screen.
        textInputLayout.setVisibility(8);
        frameLayout.setVisibility(0);
        loadContent();
    }

    public static final void requestDisallowInterceptOnParents(View view, boolean disallow) {
        // Walks every ancestor, not just the direct parent, so a scrolling view several levels up
        // also stops or resumes intercepting touches.
        ViewParent parent = view.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    public final void release() {
        if (this.released) {
            return;
        }
        // Set before teardown so any later call returns early instead of touching the destroyed
        // WebView.
        this.released = true;
        androidx.appcompat.app.AlertDialog shownDialog = this.dialog;
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        // Cleared even if DialogDismissListener does the same; it compares identity, so either
        // order ends with null.
        this.dialog = null;
        this.webView.stopLoading();
        this.webView.setOnClickListener(null);
        this.webView.setOnTouchListener(null);
        // A blank page replaces the rendered content before the WebView is destroyed.
        this.webView.loadUrl("about:blank");
        this.webView.destroy();
    }

    public final void loadContent() {
        Editable text;
        if (this.released) {
            return;
        }
        TextInputEditText editText = this.input;
        String str = null;
        if ((text = editText.getText()) != null) {
            str = text.toString();
        }
        // A field with no Editable gives an empty string, which renders as an empty body.
        if (str == null) {
            str = "";
        }
        // Masking with 16777215 (0xFFFFFF) drops the alpha byte, so 0xFF1A2B3C gives "#1A2B3C".
        String inkColor = String.format("#%06X", Arrays.copyOf(new Object[]{Integer.valueOf(androidx.core.content.ContextCompat.getColor(this.webView.getContext(), R.color.ink) & 16777215)}, 1));
        String linkColor = String.format("#%06X", Arrays.copyOf(new Object[]{Integer.valueOf(androidx.core.content.ContextCompat.getColor(this.webView.getContext(), R.color.teal) & 16777215)}, 1));
        // trimIndent removes the common leading whitespace and the blank first and last lines.
        String style = kotlin.text.StringsKt.trimIndent("\n            <style>\n              html {\n                color: " + inkColor + ";\n              }\n              html, body {\n                height: auto !important;\n                min-height: 100% !important;\n                overflow-x: hidden !important;\n                overflow-y: auto !important;\n              }\n              body {\n                margin: 0;\n                padding: 12px;\n                background: transparent;\n                font-family: sans-serif;\n                font-size: 14px;\n                overflow-wrap: anywhere;\n              }\n              a { color: " + linkColor + "; }\n              * { box-sizing: border-box; max-width: 100%; }\n            </style>\n        ");
        if (TAG_PATTERN.containsMatchIn(str)) {
            // Markup: strip scripts, embedded content, external styles and event handlers.
            String limited = kotlin.text.StringsKt.take(str, 32000);
            // Input is cut to 32000 characters before filtering. Paired tags go with their content
            // and match non-greedily, so two scripts are removed separately and the text between
            // them is kept.
            Pattern scriptPattern = Pattern.compile("(?is)<script\\b[^>]*>.*?</script>");
            String withoutScripts = scriptPattern.matcher(limited).replaceAll("");
            Pattern iframePattern = Pattern.compile("(?is)<iframe\\b[^>]*>.*?</iframe>");
            String withoutIframes = iframePattern.matcher(withoutScripts).replaceAll("");
            Pattern objectPattern = Pattern.compile("(?is)<object\\b[^>]*>.*?</object>");
            String withoutObjects = objectPattern.matcher(withoutIframes).replaceAll("");
            // embed and link have no closing tag, so only the tag itself is removed.
            Pattern embedPattern = Pattern.compile("(?is)<embed\\b[^>]*>");
            String withoutEmbeds = embedPattern.matcher(withoutObjects).replaceAll("");
            Pattern linkPattern = Pattern.compile("(?is)<link\\b[^>]*>");
            String withoutLinks = linkPattern.matcher(withoutEmbeds).replaceAll("");
            // Removes a CSS @import up to and including the next semicolon.
            Pattern importPattern = Pattern.compile("(?is)@import\\s+[^;]+;?");
            String withoutImports = importPattern.matcher(withoutLinks).replaceAll("");
            // Drops quoted attributes starting with "on" together with their leading whitespace,
            // so <a href="x" onclick="f()"> becomes <a href="x">.
            Pattern doubleQuotedHandlerPattern = Pattern.compile("(?i)\\s+on[a-z0-9_:-]+\\s*=\\s*\"[^\"]*\"");
            String withoutDoubleQuotedHandlers = doubleQuotedHandlerPattern.matcher(withoutImports).replaceAll("");
            Pattern singleQuotedHandlerPattern = Pattern.compile("(?i)\\s+on[a-z0-9_:-]+\\s*=\\s*'[^']*'");
            String withoutHandlers = singleQuotedHandlerPattern.matcher(withoutDoubleQuotedHandlers).replaceAll("");
            // Removes the scheme text wherever it appears, including in ordinary prose.
            Pattern javascriptPattern = Pattern.compile("(?i)javascript\\s*:");
            str = javascriptPattern.matcher(withoutHandlers).replaceAll("");
        } else {
            // Plain text: escape it and keep line breaks.
            String encode = TextUtils.htmlEncode(kotlin.text.StringsKt.take(str, 32000));
            // htmlEncode turns angle brackets, ampersands and quotes into entities, then each
            // newline becomes <br>, so "a&b\nc" gives "a&amp;b<br>c".
            str = kotlin.text.StringsKt.replace(encode, "\n", "<br>", false);
        }
        // A full document gets the style just before its first closing head tag or, without one,
        // in front of the whole text; anything else is wrapped in a minimal document with a
        // viewport meta tag.
        String html = DOCTYPE_PATTERN.containsMatchIn(str) ? Pattern.compile("(?i)</head\\s*>").matcher(str).find() ? Pattern.compile("(?i)</head\\s*>").matcher(str).replaceFirst(style.concat("</head>")) : style + str : kotlin.text.StringsKt.trimIndent("\n                <!doctype html>\n                <html>\n                <head>\n                  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n                  " + style + "\n                </head>\n                <body>" + str + "</body>\n                </html>\n            ");
        // With a null base URL the page loads without a real origin; the string is declared as
        // UTF-8 HTML.
        this.webView.loadDataWithBaseURL(null, html, "text/html", kotlin.text.Charsets.UTF_8.name(), null);
    }
}
