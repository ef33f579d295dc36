/*
 * Each click uses the four captured values in a fixed order: first the callback, then the dialog,
 * then the action.
 */
package app.tunnel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Reports a dialog's checkbox, dismisses it and runs the action (kind 1 of DialogClickListener
 * before; nothing in the tree builds it).
 */
public final class GuideContinueClickListener implements View.OnClickListener {
    public final kotlin.jvm.functions.Function1 callback;
    public final b0.f_2 binding;
    public final AlertDialog dialog;
    public final kotlin.jvm.functions.Function0 action;

    public GuideContinueClickListener(kotlin.jvm.functions.Function1 callback, b0.f_2 binding, AlertDialog dialog, kotlin.jvm.functions.Function0 action) {
        this.callback = callback;
        this.binding = binding;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        kotlin.jvm.functions.Function1 callback = this.callback;
        b0.f_2 binding = this.binding;
        Dialog dialog = this.dialog;
        kotlin.jvm.functions.Function0 action = this.action;
        // The checkbox state reaches the callback before the dialog closes and the action runs.
        // The return values of both functions are dropped.
        callback.invoke(((MaterialCheckBox) binding.d).isChecked());
        dialog.dismiss();
        action.invoke();
    }
}
