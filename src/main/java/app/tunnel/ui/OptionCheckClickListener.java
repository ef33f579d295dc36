/*
 * Passes a dialog's checkbox state to a callback and then closes the dialog, all in one click. The
 * three fields are set once in the constructor and read on each click.
 */
package app.tunnel.ui;

import android.app.AlertDialog;
import android.view.View;

import com.braroro.app.ssh.SshOptionsBinding;
import com.google.android.material.checkbox.MaterialCheckBox;

import kotlin.jvm.functions.Function1;

/**
 * Reports a dialog's checkbox to a callback, then dismisses it (kind 2 of ActionMenuClickListener
 * before; nothing in the tree builds it).
 */
public final class OptionCheckClickListener implements View.OnClickListener {
    public final Function1 callback;
    public final SshOptionsBinding binding;
    public final AlertDialog dialog;

    public OptionCheckClickListener(Function1 callback, SshOptionsBinding sshOptionsBinding, AlertDialog alertDialog) {
        this.callback = callback;
        this.binding = sshOptionsBinding;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        Function1 callback = this.callback;
        SshOptionsBinding sshOptionsBinding = this.binding;
        AlertDialog alertDialog = this.dialog;
        ((Function1) callback).invoke(((MaterialCheckBox) sshOptionsBinding.checkBox).isChecked());
        // Dismissing only after the callback runs means the callback still sees the dialog open,
        // and an exception thrown from it leaves the dialog showing.
        alertDialog.dismiss();
        return;
    }
}
