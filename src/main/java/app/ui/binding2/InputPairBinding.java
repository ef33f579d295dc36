package app.ui.binding2;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Views of a one-field input dialog (dialog_ssh_account_import, dialog_xray_import). */
public final class InputPairBinding implements ViewBinding {
    public final LinearLayout root;
    public final TextInputEditText editText;
    public final TextInputLayout inputLayout;

    public InputPairBinding(LinearLayout root, TextInputEditText editText, TextInputLayout inputLayout) {
        this.root = root;
        this.editText = editText;
        this.inputLayout = inputLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
