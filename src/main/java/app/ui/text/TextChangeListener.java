/*
 * Watches an editable text field and, after each change, casts the stored target to HtmlPreview
 * and calls its loadContent, so the preview reloads once per edit; the before- and on-change
 * callbacks do nothing.
 */
package app.ui.text;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.config.HtmlPreview;

/** Reloads an HtmlPreview after each change of its text (kind 3, the only kind built). */
public final class TextChangeListener implements TextWatcher {
    public final int kind;
    public final Object target;

    public TextChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        ((HtmlPreview) this.target).loadContent();
    }
}
