/*
 * Replaces the positive button's click handling once the dialog is shown, so pressing it runs the
 * password check. The dialog therefore stays open until the input passes the check.
 */
package app.pickers;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function1;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final TextInputEditText passwordInput;
    public final Context context;
    public final TextInputEditText confirmInput;
    public final Function1 callback;

    public DialogShowListener(
            Context context,
            TextInputEditText passwordInput,
            TextInputEditText repeatInput,
            AlertDialog dialog,
            Function1 callback
    ) {
        this.dialog = dialog;
        this.passwordInput = passwordInput;
        this.context = context;
        this.confirmInput = repeatInput;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // getButton returns the button only after the dialog is shown, which is why this runs in
        // onShow. The stored dialog is used, not the callback parameter.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PasswordConfirmListener(
                context,
                passwordInput,
                confirmInput,
                this.dialog,
                callback
        ));
    }
}
