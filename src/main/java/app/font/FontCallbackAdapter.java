package app.font;

import android.graphics.Typeface;

import androidx.lifecycle.a0_2;

import a.a_2;

/**
 * Font callback that hands a {@link Typeface} to the text helper kept in {@link #holder}
 * and refreshes it, unless {@link #canceled} is set.
 */
public final class FontCallbackAdapter extends a_2 {

    public final Typeface typeface;
    public final a0_2 holder;
    public boolean canceled;

    public FontCallbackAdapter(a0_2 holder, Typeface typeface) {
        this.typeface = typeface;
        this.holder = holder;
    }

    @Override
    public final void J(int reason) {
        // Once canceled, neither callback touches the holder.
        if (canceled) return;

        // On failure the typeface given at construction is used, not a loaded one.
        b2.d_2 name = (b2.d_2) holder.h;
        if (name.j(typeface)) {
            name.h(false);
        }
    }

    @Override
    public final void K(Typeface typeface, boolean fromMemoryCache) {
        if (canceled) return;

        // On success the delivered typeface is used instead of the stored one.
        b2.d_2 d = (b2.d_2) holder.h;
        if (d.j(typeface)) {
            d.h(false);
        }
    }
}
