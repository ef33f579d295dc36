package app.settings;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

import app.tunnel.ui.ActionMenuClickListener;

/**
 * Attaches the add-target save handler after the dialog is shown, because the dialog was built
 * with no listener on its save button.
 */
public final class AddTargetDialogShowListener implements DialogInterface.OnShowListener {
    public final h.h_2 dialog;
    public final TextInputEditText editText;
    public final SettingsFragment fragment;

    public AddTargetDialogShowListener(h.h_2 dialog, TextInputEditText editText, SettingsFragment fragment) {
        this.dialog = dialog;
        this.editText = editText;
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        h.h_2 dialog = this.dialog;
        // Positive button of the shown dialog.
        dialog.l.i.setOnClickListener(new ActionMenuClickListener(this.editText, this.fragment, dialog, 1));
    }
}
