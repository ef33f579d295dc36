package app.pickers;

import android.content.DialogInterface;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.ssh.f_2;

import kotlin.jvm.functions.Function1;


public final class CancelListener implements DialogInterface.OnCancelListener {
    public final i listener;
    public final f_2 checkHolder;

    public CancelListener(Function1 listener, f_2 checkHolder) {
        // listener must also be a y3.i, or this cast throws ClassCastException.
        this.listener = (i) listener;
        this.checkHolder = checkHolder;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // checkHolder.d must be a MaterialCheckBox. Its state at cancel time is passed to the
        // listener.
        MaterialCheckBox checkBox = (MaterialCheckBox) checkHolder.d;
        Boolean isChecked = checkBox.isChecked();
        ((Function1) listener).i(isChecked);
    }
}
