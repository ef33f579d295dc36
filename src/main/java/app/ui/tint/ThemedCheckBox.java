/*
 * Checkbox that can take a tint list built from theme colors, created lazily and cached in
 * tintList. The flag set by setUseMaterialThemeColors is checked again on attach, so the tint is
 * restored when none is set at that moment.
 */
package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.braroro.app.R;

import k0.b_2;

import n.f0_2;

public final class ThemedCheckBox extends f0_2 {
    /**
     * Rows mix two state attributes, positive for set and negative for not set; ColorStateList
     * picks the first matching row, so order decides the color.
     */
    public static final int[][] CHECKED_STATES = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int activated = v4.a_2.B0(this, R.attr.colorControlActivated);
            int onSurface = v4.a_2.B0(this, R.attr.colorOnSurface);
            int surface = v4.a_2.B0(this, R.attr.colorSurface);
            // Colors are built once per instance, so theme changes after the first call do not
            // refresh them; the four factors 1.0, 0.54, 0.38 and 0.38 match the CHECKED_STATES
            // rows in order.
            this.tintList = new ColorStateList(CHECKED_STATES, new int[]{v4.a_2.H0(surface, activated, 1.0f), v4.a_2.H0(surface, onSurface, 0.54f), v4.a_2.H0(surface, onSurface, 0.38f), v4.a_2.H0(surface, onSurface, 0.38f)});
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the tint again only when the flag is on and b_2.a returns null, leaving any tint
        // already set in place.
        if (this.useMaterialThemeColors && b_2.a(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            b_2.c(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears the tint but keeps the cached tintList for reuse.
            b_2.c(this, (ColorStateList) null);
        }
    }
}
