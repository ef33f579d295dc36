/*
 * Builds and updates a MaterialButton's background: a RippleDrawable wraps an InsetDrawable over
 * two stacked shape layers, a surface layer under the stroked and tinted main layer, with a
 * separate ripple mask. The fields hold the styling inputs. updateBackground rebuilds the whole
 * stack from them, while updateStroke and applyShapeAppearance change the existing layers in
 * place. getShapeDrawable and getInnerLayer find layers by index, so they depend on the exact
 * nesting that updateBackground creates.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

import app.ui.anim.r0_2;

import app.ui.binding.f_2;
import app.ui.binding.g_2;
import app.ui.binding.l_2;
import app.ui.binding.w_2;

import java.util.WeakHashMap;

public final class MaterialButtonHelper {
    public final MaterialButton button;
    public l_2 shapeAppearance;
    public int insetBottom;
    public int insetTop;
    public int insetLeft;
    public int insetRight;
    public int cornerRadius;
    public ColorStateList backgroundTintList;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList strokeColor;
    public RippleDrawable rippleDrawable;
    public ColorStateList rippleColor;
    public int elevation;
    public int strokeWidth;
    public g_2 rippleMask;
    /**
     * Decides whether the surface layer takes the theme's colorSurface color or stays transparent.
     */
    public boolean useSurfaceColor = false;
    /**
     * While false, updateVerticalInsets rebuilds the background so the new insets reach the
     * InsetDrawable.
     */
    public boolean backgroundPrepared = false;
    public boolean shapeCustomized = false;
    public boolean checkable;
    public boolean supportsPadding = true;

    public MaterialButtonHelper(MaterialButton materialButton, l_2 shapeAppearanceModel) {
        button = materialButton;
        shapeAppearance = shapeAppearanceModel;
    }

    public final w_2 getInnerLayer() {
        RippleDrawable rippleDrawable = this.rippleDrawable;
        // With more than two ripple layers this returns layer 2, with exactly two it returns layer
        // 1, and with fewer than two it returns null.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            return rippleDrawable.getNumberOfLayers() > 2 ? (w_2) rippleDrawable.getDrawable(2) : (w_2) rippleDrawable.getDrawable(1);
        }
        return null;
    }

    public final g_2 getShapeDrawable(boolean surface) {
        LayerDrawable layerDrawable = rippleDrawable;
        if (layerDrawable == null || layerDrawable.getNumberOfLayers() <= 0) {
            return null;
        }
        // Layer 0 of the ripple is the InsetDrawable from updateBackground. Inside its
        // LayerDrawable, index 0 is the surface layer and index 1 is the main layer.
        return (g_2) ((LayerDrawable) ((InsetDrawable) rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
    }

    public final void applyShapeAppearance(l_2 shapeAppearanceModel) {
        // The next updateBackground also builds with the stored model, so it is kept even when no
        // layers exist yet.
        shapeAppearance = shapeAppearanceModel;
        if (getShapeDrawable(false) != null) {
            getShapeDrawable(false).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getShapeDrawable(true) != null) {
            getShapeDrawable(true).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getInnerLayer() != null) {
            getInnerLayer().setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    public final void updateVerticalInsets(int top, int bottom) {
        WeakHashMap weakHashMap = r0_2.a;
        MaterialButton materialButton = button;
        int paddingStart = materialButton.getPaddingStart();
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = materialButton.getPaddingEnd();
        int paddingBottom = materialButton.getPaddingBottom();
        // Padding and the old insets are read before the new insets are stored, so the padding
        // shift below can use the difference.
        int previousTop = insetTop;
        int previousBottom = insetBottom;
        insetBottom = bottom;
        insetTop = top;
        if (!backgroundPrepared) {
            updateBackground();
        }
        // Padding moves by the inset change. Top padding 10 with old inset 6 and new inset 4 gives
        // 10 + 4 - 6 = 8, keeping content at the same distance from the inset edge.
        materialButton.setPaddingRelative(paddingStart, (paddingTop + top) - previousTop, paddingEnd, (paddingBottom + bottom) - previousBottom);
    }

    public final void updateBackground() {
        MaterialButton materialButton = button;
        g_2 drawable = new g_2(shapeAppearance);
        drawable.f(materialButton.getContext());
        y.a_2.h(drawable, backgroundTintList);
        PorterDuff.Mode mode = backgroundTintMode;
        if (mode != null) {
            y.a_2.i(drawable, mode);
        }
        // strokeWidth and strokeColor go into the drawable's state; onStateChange runs only when
        // the color list is a different object.
        float radius = strokeWidth;
        ColorStateList colorStateList = strokeColor;
        drawable.b.j = radius;
        drawable.invalidateSelf();
        f_2 shapeFillState = drawable.b;
        if (shapeFillState.d != colorStateList) {
            shapeFillState.d = colorStateList;
            drawable.onStateChange(drawable.getState());
        }
        g_2 shapeDrawableState = new g_2(shapeAppearance);
        // The surface layer gets a zero tint and shares the stroke width. Its color is
        // colorSurface when useSurfaceColor is set, otherwise 0, which is fully transparent.
        shapeDrawableState.setTint(0);
        float surfaceRadius = strokeWidth;
        int surfaceColor = useSurfaceColor ? v4.a_2.B0(materialButton, com.braroro.app.R.attr.colorSurface) : 0;
        shapeDrawableState.b.j = surfaceRadius;
        shapeDrawableState.invalidateSelf();
        ColorStateList valueOf = ColorStateList.valueOf(surfaceColor);
        f_2 shapeFillState2 = shapeDrawableState.b;
        if (shapeFillState2.d != valueOf) {
            shapeFillState2.d = valueOf;
            shapeDrawableState.onStateChange(shapeDrawableState.getState());
        }
        g_2 shapeDrawableState2 = new g_2(shapeAppearance);
        rippleMask = shapeDrawableState2;
        y.a_2.g(shapeDrawableState2, -1);
        // The surface layer is stacked first, under the main drawable, and the insets are passed
        // in left, top, right, bottom order.
        RippleDrawable rippleDrawable = new RippleDrawable(g2.a_2.b(rippleColor), new InsetDrawable(new LayerDrawable(new Drawable[]{shapeDrawableState, drawable}), insetLeft, insetTop, insetRight, insetBottom), rippleMask);
        // The field must be set before getShapeDrawable runs below, because that method reads it
        // to find the main layer.
        this.rippleDrawable = rippleDrawable;
        materialButton.setInternalBackground(rippleDrawable);
        g_2 shapeDrawable = getShapeDrawable(false);
        if (shapeDrawable != null) {
            shapeDrawable.g(elevation);
            shapeDrawable.setState(materialButton.getDrawableState());
        }
    }

    public final void updateStroke() {
        // Updates the existing layers without rebuilding. Nothing changes when there is no main
        // layer, and the surface layer is touched only when the main one exists.
        g_2 shapeDrawable = getShapeDrawable(false);
        g_2 shapeDrawable2 = getShapeDrawable(true);
        if (shapeDrawable != null) {
            float radius = strokeWidth;
            ColorStateList colorStateList = strokeColor;
            shapeDrawable.b.j = radius;
            shapeDrawable.invalidateSelf();
            f_2 shapeFillState = shapeDrawable.b;
            if (shapeFillState.d != colorStateList) {
                shapeFillState.d = colorStateList;
                shapeDrawable.onStateChange(shapeDrawable.getState());
            }
            if (shapeDrawable2 != null) {
                float surfaceRadius = strokeWidth;
                int surfaceColor = useSurfaceColor ? v4.a_2.B0(button, com.braroro.app.R.attr.colorSurface) : 0;
                shapeDrawable2.b.j = surfaceRadius;
                shapeDrawable2.invalidateSelf();
                ColorStateList valueOf = ColorStateList.valueOf(surfaceColor);
                f_2 shapeFillState2 = shapeDrawable2.b;
                if (shapeFillState2.d != valueOf) {
                    shapeFillState2.d = valueOf;
                    shapeDrawable2.onStateChange(shapeDrawable2.getState());
                }
            }
        }
    }
}
