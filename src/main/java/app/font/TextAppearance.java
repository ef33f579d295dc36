/*
 * Reads text size, colors, style, font, shadow and letter spacing from a style once, then resolves
 * a Typeface and applies these values to a TextPaint. When isFontCached reports a hit,
 * applyToPaint resolves the font synchronously through getFont. Otherwise it paints with the
 * createFallbackTypeface result and starts fetchFontAsync, whose FallbackPaintCallback repaints
 * when the font arrives. The typeface and fontResolved fields are shared by these paths and by
 * ApplyFontCallback. Once fontResolved is true, the stored typeface is reused without another
 * load.
 */
package app.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import a.a_2;

import w.o_2;

/**
 * Text attributes read from a style, which can be applied to a {@link TextPaint}.
 */
public final class TextAppearance {
    public final float textSize;
    public final ColorStateList textColor;
    public final int textStyle;
    public final int fontFamilyType;
    public final int fontId;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final ColorStateList shadowColor;
    public final String fontFamily;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;

    public Typeface typeface;
    public boolean fontResolved = false;

    public TextAppearance(Context context, int id) {
        TypedArray a =
                context.obtainStyledAttributes(
                        id, o1.a_2.z);
        textSize = a.getDimension(0, 0);
        textColor = a_2.z(
                        context, a, 3);

        a_2.z(
                context, a, 4);

        a_2.z(
                context, a, 5);

        textStyle = a.getInt(2, 0);
        fontFamilyType = a.getInt(1, 1);
        // Index 12 wins over 10 when it has a value, and that one index supplies both fontId and
        // fontFamily, so the two describe the same attribute.
        int fontFamilyId =
                a.hasValue(12)
                        ? 12
                        : 10;
        fontId = a.getResourceId(fontFamilyId, 0);
        fontFamily = a.getString(fontFamilyId);
        a.getBoolean(14, false);
        shadowColor =
                a_2.z(
                        context, a, 6);
        shadowDx = a.getFloat(7, 0);
        shadowDy = a.getFloat(8, 0);
        shadowRadius = a.getFloat(9, 0);
        a.recycle();

        TypedArray appearance =
                context.obtainStyledAttributes(id, o1.a_2.o);
        // Recorded separately so that updatePaint overrides letter spacing only when the style set
        // it, even when the value is 0.
        hasLetterSpacing = appearance.hasValue(0);
        letterSpacing = appearance.getFloat(0, 0.0f);
        appearance.recycle();
    }

    /**
     * Fills typeface only while it is null: first from the family name, then from fontFamilyType,
     * restyled with textStyle. For example, 3 gives MONOSPACE and unknown values give DEFAULT. It
     * never sets fontResolved.
     */
    public void createFallbackTypeface() {
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            switch (fontFamilyType) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /**
     * Exceptions and a restricted context both leave the fallback to fill typeface. Afterwards
     * fontResolved is true, so later calls return this typeface without retrying.
     */
    public Typeface getFont(Context context) {
        if (fontResolved) {
            return typeface;
        }

        if (!context.isRestricted()) {
            try {
                typeface = o_2.a(context, fontId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (Exception ignored) {
                // Do not fail if we cannot find the font.
            }
        }

        createFallbackTypeface();
        fontResolved = true;
        return typeface;
    }

    /**
     * typeface is filled before any check, so the synchronous K(typeface, true) path hands over a
     * font. That path is taken when the font was cached, was already resolved, or fontId is 0.
     */
    public void fetchFontAsync(Context context, a_2 callback) {
        if (isFontCached(context)) {
            getFont(context);
        } else {
            createFallbackTypeface();
        }
        if (fontId == 0) {
            // If the font id is 0, skip the subsequent font fetch call to check the font.
            fontResolved = true;
        }

        if (fontResolved) {
            callback.K(typeface, true);
            return;
        }

        // Otherwise ApplyFontCallback stores the restyled result and forwards it. A thrown failure
        // marks fontResolved and reports J(1) for a missing resource or J(-3) for any other
        // exception, so later calls reuse the fallback instead of fetching again.
        int id = fontId;
        try {
            ApplyFontCallback applyCallback = new ApplyFontCallback(TextAppearance.this, callback);
            // Unused read of the loader's thread-local.
            ThreadLocal threadLocal = o_2.a;
            if (context.isRestricted()) {
                applyCallback.a(-4);
                return;
            }
            o_2.b(context, id, new TypedValue(), 0, applyCallback, false, false);
        } catch (Resources.NotFoundException e) {
            fontResolved = true;
            callback.J(1);
        } catch (Exception e) {
            fontResolved = true;
            callback.J(-3);
        }
    }

    /**
     * Probes with a null callback and a last argument of true. A fontId of 0 or a restricted
     * context reports false without probing.
     */
    public boolean isFontCached(Context context) {
        Typeface cachedFont = null;
        if (fontId != 0) {
            // Unused read of the loader's thread-local.
            ThreadLocal threadLocal = o_2.a;
            if (!context.isRestricted()) {
                cachedFont = o_2.b(context, fontId, new TypedValue(), 0, null, false, true);
            }
        }
        return cachedFont != null;
    }

    public void applyToPaint(Context context, TextPaint textPaint,
             a_2 fontCallback) {
        if (isFontCached(context)) {
            Typeface font = getFont(context);
            updatePaint(context, textPaint, font);
        } else {
            createFallbackTypeface();
            updatePaint(context, textPaint, typeface);
            fetchFontAsync(
                    context, new FallbackPaintCallback(this, context, textPaint, fontCallback));
        }
    }

    /**
     * A weight-adjusted typeface replaces the given one. Style bits that textStyle requests but
     * the typeface lacks are simulated. For example, textStyle 3 (bold italic) on a plain typeface
     * gives codedStyle 3, which sets fake bold plus a skew of -0.25; on a bold typeface only the
     * skew remains.
     */
    public void updatePaint(
            Context context, TextPaint textPaint, Typeface typeface) {
        Typeface adjustedTypeface = TypefaceCompatHelper.createWeightAdjustedTypeface(context.getResources().getConfiguration(), typeface);
        if (adjustedTypeface != null) {
            typeface = adjustedTypeface;
        }
        textPaint.setTypeface(typeface);
        int codedStyle = textStyle & ~typeface.getStyle();
        textPaint.setFakeBoldText((codedStyle & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((codedStyle & Typeface.ITALIC) != 0 ? -0.25f : 0f);

        textPaint.setTextSize(textSize);

        if (hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }
}
