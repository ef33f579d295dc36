/*
 * Checks a password field and an optional confirmation field when the dialog's positive button is
 * pressed. On failure it puts the error on the nearest TextInputLayout ancestor, or on the field
 * itself, focuses that field and returns, leaving the dialog open. On success it dismisses the
 * dialog and hands the trimmed password to the callback as a char array.
 */
package app.pickers;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;

import kotlin.text.StringsKt;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordConfirmListener implements View.OnClickListener {
    public final TextInputEditText passwordInput;
    public final Context context;
    public final TextInputEditText confirmInput;
    public final AlertDialog dialog;
    public final Function1 callback;

    public PasswordConfirmListener(
            Context context,
            TextInputEditText passwordInput,
            TextInputEditText confirmInput, AlertDialog dialog,
            Function1 callback
    ) {
        this.passwordInput = passwordInput;
        this.context = context;
        this.confirmInput = confirmInput;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        Editable passwordText = passwordInput.getText();
        TextInputLayout layout = null;
        // Surrounding whitespace is dropped before the length check, so "  abc  " counts as 3
        // characters.
        String password = passwordText != null ? StringsKt.trim((CharSequence) passwordText.toString()).toString() : null;
        // Missing text is treated as empty, which then fails the length check.
        if (password == null) password = "";
        // At least 6 characters after trimming: "abcde" is rejected, while "abcdef" passes.
        if (password.length() < 6) {
            String minLengthError = context.getString(
                    R.string.config_password_min_length_format,
                    6
            );
            Intrinsics.checkNotNullExpressionValue(minLengthError, "getString(...)");
            // The nearest TextInputLayout ancestor is preferred, so the error appears below the
            // field in the layout's own style.
            for (ViewParent parent = passwordInput.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof TextInputLayout) {
                    layout = (TextInputLayout) parent;
                    break;
                }
            }
            if (layout != null) {
                layout.setError(minLengthError);
            } else {
                passwordInput.setError(minLengthError);
            }
            passwordInput.requestFocus();
            return;
        }
        // A null confirmInput skips the match check for single-field dialogs.
        if (confirmInput != null) {
            Editable confirmText = confirmInput.getText();
            String confirmPassword = confirmText != null ? StringsKt.trim((CharSequence) confirmText.toString()).toString() : null;
            if (confirmPassword == null) confirmPassword = "";

            // Both values are trimmed and compared exactly, so case differences count as a
            // mismatch.
            if (!password.equals(confirmPassword)) {
                String mismatchError = context.getString(R.string.config_passwords_no_match);
                Intrinsics.checkNotNullExpressionValue(mismatchError, "getString(...)");
                // layout is still null here because the length-check branch returned, so this
                // search starts fresh.
                for (ViewParent parent = confirmInput.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent instanceof TextInputLayout) {
                        layout = (TextInputLayout) parent;
                        break;
                    }
                }
                if (layout != null) {
                    layout.setError(mismatchError);
                } else {
                    confirmInput.setError(mismatchError);
                }
                confirmInput.requestFocus();
                return;
            }
        }

        // The dialog is dismissed before the callback runs, and only on this success path.
        dialog.dismiss();
        char[] charArray = password.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        callback.invoke(charArray);
    }
}
