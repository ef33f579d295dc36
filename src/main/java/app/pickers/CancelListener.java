package app.pickers;

import android.content.DialogInterface;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.ssh.ShareGuideBinding;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;


public final class CancelListener implements DialogInterface.OnCancelListener {
    public final FunctionReferenceImpl listener;
    public final ShareGuideBinding checkHolder;

    public CancelListener(Function1 listener, ShareGuideBinding checkHolder) {
        // listener must also be a FunctionReferenceImpl, or this cast throws ClassCastException.
        this.listener = (FunctionReferenceImpl) listener;
        this.checkHolder = checkHolder;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The "don't show again" box's state at cancel time is passed to the listener.
        MaterialCheckBox checkBox = checkHolder.dontShowCheck;
        Boolean isChecked = checkBox.isChecked();
        ((Function1) listener).invoke(isChecked);
    }
}
