/*
 * Text transformation that layers emoji processing on top of an optional wrapped transformation.
 * Layout-editor previews get the source untouched. Otherwise the wrapped transformation runs first
 * and the emoji pass works on its output, so emoji spans land on the final displayed text. Focus
 * changes are only forwarded.
 */
package app.emoji;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import emojicompat.EmojiProcessor;

/**
 * Wraps another {@link TransformationMethod} and, once the emoji processor reports load state 1, runs the
 * transformed text through {@link EmojiProcessor}.
 */
public final class EmojiTransformationMethod implements TransformationMethod {

    /**
     * May be null; both overrides then skip it, and getTransformation works on the raw source.
     */
    public final TransformationMethod delegate;

    public EmojiTransformationMethod(TransformationMethod transformationMethod) {
        delegate = transformationMethod;
    }

    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {
        // Returning before the delegate means edit-mode previews skip the delegate's
        // transformation too, not just the emoji pass.
        if (view.isInEditMode()) {
            return source;
        }
        if (delegate != null) {
            source = delegate.getTransformation(source, view);
        }
        // The null check guards length and process; any load state other than 1 returns the
        // delegated text unchanged.
        if (source != null && EmojiProcessor.get().getLoadState() == 1) {
            EmojiProcessor emojiSpannableBuilder = EmojiProcessor.get();
            // The range 0 to length covers the whole text, e.g. 0 to 5 for a five-character
            // string.
            source = emojiSpannableBuilder.process(source, 0, source.length());
        }
        return source;
    }

    @Override
    public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        if (delegate != null) {
            delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
