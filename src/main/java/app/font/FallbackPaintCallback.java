package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import a.a_2;

/**
 * Font callback that reapplies the {@link TextAppearance} to a paint once the font has
 * been resolved, then forwards the result to a delegate callback.
 */
public final class FallbackPaintCallback extends a_2 {
    public final TextAppearance textAppearance;
    public final Context context;
    public final TextPaint paint;
    public final a_2 delegate;

    public FallbackPaintCallback(
            TextAppearance textAppearance,
            Context context,
            TextPaint paint,
            a_2 delegate) {
        this.textAppearance = textAppearance;
        this.context = context;
        this.paint = paint;
        this.delegate = delegate;
    }

    @Override
    public final void J(int reason) {
        // On failure the paint keeps the fallback typeface set earlier by applyToPaint; only the
        // delegate is told.
        delegate.J(reason);
    }

    @Override
    public final void K(Typeface typeface, boolean fromMemory) {
        // The paint is updated before the delegate is notified, so the delegate sees the paint
        // already carrying the new typeface.
        textAppearance.updatePaint(context, paint, typeface);
        delegate.K(typeface, fromMemory);
    }
}
