package app.font;

import android.graphics.Typeface;

import a.a_2;

import w.b_2;

/**
 * Resources font callback that stores the loaded typeface, styled with the text style,
 * on a {@link TextAppearance} and forwards the outcome to a font callback.
 */
public final class ApplyFontCallback extends b_2 {

    public final TextAppearance textAppearance;
    public final a_2 callback;

    public ApplyFontCallback(TextAppearance textAppearance, a_2 callback) {
        this.textAppearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void g(int reason) {
        // Failure also marks the font resolved, so getFont stops retrying and returns the current
        // typeface.
        textAppearance.fontResolved = true;
        callback.J(reason);
    }

    @Override
    public final void h(Typeface typeface) {
        // The loaded font is restyled with textStyle before being stored and forwarded.
        textAppearance.typeface = Typeface.create(typeface, textAppearance.textStyle);
        textAppearance.fontResolved = true;
        // Reported as not from the memory cache because it arrived through a load.
        callback.K(textAppearance.typeface, false);
    }
}
