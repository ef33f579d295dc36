package app.pickers;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

import h.h_2;

import x3.l_2;

/**
 * Attaches the password validation once the dialog is shown. repeatInput may be null, and then no
 * confirmation check is made.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final h_2 dialog;
    public final TextInputEditText passwordInput;
    public final Context context;
    public final TextInputEditText confirmInput;
    public final l_2 callback;

    public DialogShowListener(
            Context context,
            TextInputEditText passwordInput,
            TextInputEditText repeatInput,
            h_2 dialog,
            l_2 callback
    ) {
        this.dialog = dialog;
        this.passwordInput = passwordInput;
        this.context = context;
        this.confirmInput = repeatInput;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Replaces the click handling of this view, so the dialog closes only when
        // PasswordConfirmListener's checks pass.
        this.dialog.l.i.setOnClickListener(new PasswordConfirmListener(
                context,
                passwordInput,
                confirmInput,
                this.dialog,
                callback
        ));
    }
}
