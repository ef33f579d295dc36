/*
 * Wires the add-target dialog's positive button once the dialog is showing, handing the text
 * field, the fragment and the dialog itself to AddTargetClickListener.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

public final class AddTargetDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final TextInputEditText editText;
    public final SettingsFragment fragment;

    public AddTargetDialogShowListener(AlertDialog dialog, TextInputEditText editText, SettingsFragment fragment) {
        this.dialog = dialog;
        this.editText = editText;
        this.fragment = fragment;
    }

    /**
     * This runs at show time because the dialog's buttons exist by then. Replacing the button's
     * click listener bypasses AlertDialog's automatic dismiss, so AddTargetClickListener gets the
     * dialog and decides when it closes.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // Positive button of the shown dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddTargetClickListener(this.editText, this.fragment, dialog));
    }
}
