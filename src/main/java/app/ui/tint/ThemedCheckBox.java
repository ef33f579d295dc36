package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.braroro.app.R;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

public final class ThemedCheckBox extends AppCompatRadioButton {
    /**
     * 16842910 is state_enabled and 16842912 is state_checked; a negative entry means the state is
     * absent. The first matching row wins, so order matters.
     */
    public static final int[][] CHECKED_STATES = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Built once and cached. A theme change after the first call is not picked up.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.tintList == null) {
            int activated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int surface = MaterialColors.getColor(this, R.attr.colorSurface);
            // Weights are 1.0 for enabled and checked, 0.54 for enabled and unchecked, 0.38 for
            // both disabled rows.
            this.tintList = new ColorStateList(CHECKED_STATES, new int[]{MaterialColors.layer(surface, activated, 1.0f), MaterialColors.layer(surface, onSurface, 0.54f), MaterialColors.layer(surface, onSurface, 0.38f), MaterialColors.layer(surface, onSurface, 0.38f)});
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplied only when no tint is set, so a tint applied elsewhere is not replaced.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, (ColorStateList) null);
        }
    }
}
