package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Font callback that reapplies the {@link TextAppearance} to a paint once the font has
 * been resolved, then forwards the result to a delegate callback.
 */
public final class FallbackPaintCallback extends TextAppearanceFontCallback {
    public final TextAppearance textAppearance;
    public final Context context;
    public final TextPaint paint;
    public final TextAppearanceFontCallback delegate;

    public FallbackPaintCallback(
            TextAppearance textAppearance,
            Context context,
            TextPaint paint,
            TextAppearanceFontCallback delegate) {
        this.textAppearance = textAppearance;
        this.context = context;
        this.paint = paint;
        this.delegate = delegate;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        // On failure the paint keeps the fallback typeface set earlier by applyToPaint; only the
        // delegate is told.
        delegate.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean fromMemory) {
        // The paint is updated before the delegate is notified, so the delegate sees the paint
        // already carrying the new typeface.
        textAppearance.updatePaint(context, paint, typeface);
        delegate.onFontRetrieved(typeface, fromMemory);
    }
}
