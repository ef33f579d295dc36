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

import a.a_2;

import app.ssh.k_2;

import b2.e0_2;

import com.braroro.app.R;

import app.ui.anim.f0_2;
import app.ui.anim.r0_2;

import h.d_2;
import h.h_2;

import app.ui.binding.g_2;
import app.ui.binding.l_2;

import java.util.WeakHashMap;

import l.c_2;

import app.compat.b_2;

/**
 * Builds an alert dialog with a Material shape background, background insets and a listener that
 * forwards touches outside the content to the dialog.
 */
public final class DialogBuilder extends k_2 {

    public final g_2 background;
    public final Rect insets;

    public DialogBuilder(Context context) {
        // Both helpers read materialAlertDialogTheme; when the attribute is unset the overlay id
        // is 0 and the context is not wrapped.
        super(themedContext(context), overlayTheme(context));
        Context context2 = ((d_2) this.c).a;
        Resources.Theme newTheme = context2.getTheme();
        int[] empty = new int[0];
        e0_2.a(
                context2,
                null,
                R.attr.alertDialogStyle,
                R.style.MaterialAlertDialog_MaterialComponents);
        int[] iArr = o1.a_2.h;
        e0_2.b(context2, null, iArr, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents, empty);

        // Retrieve background insets.
        Resources resources = context2.getResources();
        TypedArray a = context2.obtainStyledAttributes(
                null,
                iArr,
                R.attr.alertDialogStyle,
                R.style.MaterialAlertDialog_MaterialComponents
        );
        // The numbers are indices into iArr. Each inset falls back to its default dimension when
        // the style does not set it.
        int insetL = a.getDimensionPixelSize(
                2,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_start
                )
        );
        int insetT = a.getDimensionPixelSize(
                3,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_top
                )
        );
        int insetE = a.getDimensionPixelSize(
                1,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_end
                )
        );
        int insetB = a.getDimensionPixelSize(
                0,
                resources.getDimensionPixelSize(
                        R.dimen.mtrl_alert_dialog_background_inset_bottom
                )
        );
        a.recycle();
        // In right-to-left layouts start and end swap sides. With start 24 and end 16, this gives
        // Rect(16, top, 24, bottom).
        insets = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ?
                new Rect(insetE, insetT, insetL, insetB) :
                new Rect(insetL, insetT, insetE, insetB);

        String dialogClassName = DialogBuilder.class.getCanonicalName();

        // Create the background.
        int surfaceColor;
        // colorSurface is required, and a theme without it throws. A resource reference is
        // resolved through b_2.a; otherwise the raw data is the color.
        TypedValue typedValue = a_2.N(context2, R.attr.colorSurface);
        if (typedValue != null) {
            surfaceColor = typedValue.resourceId != 0 ? b_2.a(context2, typedValue.resourceId) : typedValue.data;
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "%1$s requires a value for the %2$s attribute to be set in your app "
                                    + "theme. You can either set the attribute in your theme or update "
                                    + "your theme to inherit from Theme.MaterialComponents (or a descendant).",
                            dialogClassName,
                            context2.getResources().getResourceName(R.attr.colorSurface)));
        }

        // A second read of the same style for index 4, the dialog color, which defaults to the
        // surface color.
        TypedArray a_l = context2.obtainStyledAttributes(
                null,
                iArr,
                R.attr.alertDialogStyle,
                R.style.MaterialAlertDialog_MaterialComponents
        );
        int dialogColor = a_l.getColor(4, surfaceColor);
        a_l.recycle();
        g_2 shapeDrawableState = new g_2(
                l_2.b(context2, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents).a()
        );
        shapeDrawableState.f(context2);
        shapeDrawableState.h(ColorStateList.valueOf(dialogColor));
        // From API 28, a non-negative dimension in the platform dialogCornerRadius overrides all
        // four corners. Any other value keeps the style's shape.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue cornerSizeValue = new TypedValue();
            newTheme.resolveAttribute(
                    android.R.attr.dialogCornerRadius,
                    cornerSizeValue,
                    true
            );
            // getDimension converts to pixels with the display metrics.
            float cornerSizeValueDim = cornerSizeValue.getDimension(((d_2) this.c).a.getResources().getDisplayMetrics());
            if (cornerSizeValue.type == TypedValue.TYPE_DIMENSION && cornerSizeValueDim >= 0) {
                i2.k_2 shapeAppearanceModelBuilder = shapeDrawableState.b.a.e();
                shapeAppearanceModelBuilder.e = new i2.a_2(cornerSizeValueDim);
                shapeAppearanceModelBuilder.f = new i2.a_2(cornerSizeValueDim);
                shapeAppearanceModelBuilder.g = new i2.a_2(cornerSizeValueDim);
                shapeAppearanceModelBuilder.h = new i2.a_2(cornerSizeValueDim);
                shapeDrawableState.setShapeAppearanceModel(shapeAppearanceModelBuilder.a());
            }
        }
        background = shapeDrawableState;
    }

    /**
     * Wraps the style-derived context in c_2 only when an overlay theme id is set.
     */
    private static Context themedContext(Context context) {
        TypedValue materialAlertDialogThemeOverlay = a_2.N(context, R.attr.materialAlertDialogTheme);
        int dialogThemeId = materialAlertDialogThemeOverlay == null ? 0 : materialAlertDialogThemeOverlay.data;
        Context context2 = n2.a_2.a(context, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        return dialogThemeId != 0 ? new c_2(context2, dialogThemeId) : context2;
    }

    private static int overlayTheme(Context context) {
        TypedValue materialAlertDialogThemeOverlay = a_2.N(context, R.attr.materialAlertDialogTheme);
        return materialAlertDialogThemeOverlay == null ? 0 : materialAlertDialogThemeOverlay.data;
    }

    /**
     * The background is drawn inside an InsetDrawable. The same insets go to OutsideTouchListener
     * so its hit area matches the visible dialog.
     */
    @Override
    public final h_2 c() {
        h_2 dialog = super.c();

        Window window = dialog.getWindow();
        View contentV = window.getDecorView();

        if (background != null) {
            WeakHashMap viewState = r0_2.a;
            background.g(f0_2.i(contentV));
        }
        InsetDrawable dialogBackground = new InsetDrawable(background, insets.left, insets.top, insets.right, insets.bottom);
        window.setBackgroundDrawable(dialogBackground);
        contentV.setOnTouchListener(new OutsideTouchListener(dialog, insets));
        return dialog;
    }

    public final void setTitleText(int resId) {
        d_2 params = (d_2) this.c;
        params.f = params.a.getText(resId);
    }

    /**
     * Only the text is set; no listener is attached to this button.
     */
    public final void setCancelButtonText() {
        d_2 params = (d_2) this.c;
        params.i = params.a.getText(R.string.action_cancel);
    }

    public final void setPositiveButtonText(int resId, DialogInterface.OnClickListener listener) {
        d_2 params = (d_2) this.c;
        params.g = params.a.getText(resId);
        params.h = listener;
    }

    public final void setMessageText(int resId) {
        d_2 params = (d_2) this.c;
        params.d = params.a.getText(resId);
    }
}
