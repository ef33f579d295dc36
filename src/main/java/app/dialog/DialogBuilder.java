/*
 * Builds a Material-styled AlertDialog on top of the AppCompat builder. The constructor reads the
 * alert-dialog style from the theme to get the background insets, mirrored for right-to-left
 * layouts. It also builds a MaterialShapeDrawable whose fill color and corner radius come from
 * that theme. create() then uses the two public fields, background and insets. It wraps the
 * background in an InsetDrawable on the dialog window and sets a touch listener on the decor view,
 * so touches outside the inset content area reach the dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.braroro.app.R;


public final class DialogBuilder extends AlertDialog.Builder {

    public final MaterialShapeDrawable background;
    public final Rect insets;

    public DialogBuilder(Context context) {
        // Both static helpers resolve materialAlertDialogTheme from the caller's context, so the
        // themed context and the theme id passed to the superclass come from the same attribute.
        super(themedContext(context), overlayTheme(context));
        Context context2 = getContext();
        Resources.Theme newTheme = context2.getTheme();
        int[] empty = new int[0];
        int[] iArr = R.styleable.MaterialAlertDialog;
        // The returned array is recycled unused, so this call matters only for the theme checks
        // ThemeEnforcement performs, which can throw for an unsuitable theme.
        ThemeEnforcement.obtainStyledAttributes(context2, null, iArr, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents, empty).recycle();

        // Retrieve background insets.
        Resources resources = context2.getResources();
        // Each inset falls back to the library's default dimension when the style does not set it.
        TypedArray a = context2.obtainStyledAttributes(
                null,
                iArr,
                R.attr.alertDialogStyle,
                R.style.MaterialAlertDialog_MaterialComponents
        );
        int insetL = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetStart,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_start
                )
        );
        int insetT = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetTop,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_top
                )
        );
        int insetE = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetEnd,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_end
                )
        );
        int insetB = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetBottom,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_bottom
                )
        );
        a.recycle();
        // Start and end are turned into left and right here. For example, in RTL with start 24 and
        // end 16, the result is Rect(16, top, 24, bottom), so create() and the touch listener can
        // use left and right directly.
        insets = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ?
                new Rect(insetE, insetT, insetL, insetB) :
                new Rect(insetL, insetT, insetE, insetB);

        // Used only to build the error message below.
        String dialogClassName = DialogBuilder.class.getCanonicalName();

        // Create the background.
        int surfaceColor;
        // colorSurface is required, and a theme without it throws. A resource reference is
        // resolved through ContextCompat.getColor; otherwise the raw data is the color.
        TypedValue typedValue = MaterialAttributes.resolve(context2, R.attr.colorSurface);
        if (typedValue != null) {
            surfaceColor = typedValue.resourceId != 0 ? ContextCompat.getColor(context2, typedValue.resourceId) : typedValue.data;
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "%1$s requires a value for the %2$s attribute to be set in your app "
                                    + "theme. You can either set the attribute in your theme or update "
                                    + "your theme to inherit from Theme.MaterialComponents (or a descendant).",
                            dialogClassName,
                            context2.getResources().getResourceName(R.attr.colorSurface)));
        }

        TypedArray a_l = context2.obtainStyledAttributes(
                null,
                iArr,
                R.attr.alertDialogStyle,
                R.style.MaterialAlertDialog_MaterialComponents
        );
        // A backgroundTint in the style overrides the surface color; without one the surface color
        // is the fill.
        int dialogColor = a_l.getColor(R.styleable.MaterialAlertDialog_backgroundTint, surfaceColor);
        a_l.recycle();
        MaterialShapeDrawable shapeDrawableState = new MaterialShapeDrawable(
                ShapeAppearanceModel.builder(context2, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents).build()
        );
        // The elevation overlay makes the fill depend on the elevation that create() sets later.
        shapeDrawableState.initializeElevationOverlay(context2);
        shapeDrawableState.setFillColor(ColorStateList.valueOf(dialogColor));
        // dialogCornerRadius is a platform attribute that exists from API 28, so older devices
        // keep the corners from the shape appearance model.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue cornerSizeValue = new TypedValue();
            newTheme.resolveAttribute(
                    android.R.attr.dialogCornerRadius,
                    cornerSizeValue,
                    true
            );
            // getDimension is computed before the type check, but its value is used only when the
            // attribute really resolved to a dimension.
            float cornerSizeValueDim = cornerSizeValue.getDimension(getContext().getResources().getDisplayMetrics());
            // A missing, non-dimension or negative radius leaves the style's corners unchanged.
            // Otherwise all four corners get the same absolute size, replacing whatever the style
            // set.
            if (cornerSizeValue.type == TypedValue.TYPE_DIMENSION && cornerSizeValueDim >= 0) {
                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = shapeDrawableState.getShapeAppearanceModel().toBuilder();
                shapeAppearanceModelBuilder.setTopLeftCornerSize(new AbsoluteCornerSize(cornerSizeValueDim));
                shapeAppearanceModelBuilder.setTopRightCornerSize(new AbsoluteCornerSize(cornerSizeValueDim));
                shapeAppearanceModelBuilder.setBottomRightCornerSize(new AbsoluteCornerSize(cornerSizeValueDim));
                shapeAppearanceModelBuilder.setBottomLeftCornerSize(new AbsoluteCornerSize(cornerSizeValueDim));
                shapeDrawableState.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());
            }
        }
        background = shapeDrawableState;
    }

    /**
     * Wraps the style-derived context in a ContextThemeWrapper only when an overlay theme id is set.
     */
    private static Context themedContext(Context context) {
        TypedValue materialAlertDialogThemeOverlay = MaterialAttributes.resolve(context, R.attr.materialAlertDialogTheme);
        // The attribute's data is a theme resource id; 0 means no overlay theme was set.
        int dialogThemeId = materialAlertDialogThemeOverlay == null ? 0 : materialAlertDialogThemeOverlay.data;
        Context context2 = MaterialThemeOverlay.wrap(context, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        return dialogThemeId != 0 ? new ContextThemeWrapper(context2, dialogThemeId) : context2;
    }

    private static int overlayTheme(Context context) {
        TypedValue materialAlertDialogThemeOverlay = MaterialAttributes.resolve(context, R.attr.materialAlertDialogTheme);
        // With 0, AlertDialog falls back to its default dialog theme from the context.
        return materialAlertDialogThemeOverlay == null ? 0 : materialAlertDialogThemeOverlay.data;
    }

    @Override
    public final AlertDialog create() {
        // The window and its decor view only exist after super.create(), so the background and
        // listener are installed here rather than in the constructor.
        AlertDialog dialog = super.create();

        Window window = dialog.getWindow();
        View contentV = window.getDecorView();

        if (background != null) {
            // The elevation overlay's fill is matched to the decor view's actual elevation.
            background.setElevation(ViewCompat.getElevation(contentV));
        }
        // The inset margins stay transparent around the shape, so the visible dialog is smaller
        // than the window.
        InsetDrawable dialogBackground = new InsetDrawable(background, insets.left, insets.top, insets.right, insets.bottom);
        window.setBackgroundDrawable(dialogBackground);
        // The listener gets the same insets, so its content bounds are offset exactly by the
        // transparent margins.
        contentV.setOnTouchListener(new OutsideTouchListener(dialog, insets));
        return dialog;
    }

    public final void setTitleText(int resId) {
        setTitle(resId);
    }

    /**
     * A null listener still lets the negative button dismiss the dialog, since AlertDialog
     * dismisses after any button click.
     */
    public final void setCancelButtonText() {
        setNegativeButton(R.string.action_cancel, null);
    }

    public final void setPositiveButtonText(int resId, DialogInterface.OnClickListener listener) {
        setPositiveButton(resId, listener);
    }

    public final void setMessageText(int resId) {
        setMessage(resId);
    }
}
