package app.font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Resources font callback that stores the loaded typeface, styled with the text style,
 * on a {@link TextAppearance} and forwards the outcome to a font callback.
 */
public final class ApplyFontCallback extends ResourcesCompat.FontCallback {

    public final TextAppearance textAppearance;
    public final TextAppearanceFontCallback callback;

    public ApplyFontCallback(TextAppearance textAppearance, TextAppearanceFontCallback callback) {
        this.textAppearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        // Failure also marks the font resolved, so getFont stops retrying and returns the current
        // typeface.
        textAppearance.fontResolved = true;
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        // The loaded font is restyled with textStyle before being stored and forwarded.
        textAppearance.typeface = Typeface.create(typeface, textAppearance.textStyle);
        textAppearance.fontResolved = true;
        // Reported as not from the memory cache because it arrived through a load.
        callback.onFontRetrieved(textAppearance.typeface, false);
    }
}
