package app.ui.binding2;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A one-field dialog view: the text field and the layout around it (SSH account paste, Xray link
 * import).
 */
public final class InputPairBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final TextInputEditText input;
    public final TextInputLayout inputLayout;

    public InputPairBinding(LinearLayout rootView, TextInputEditText input, TextInputLayout inputLayout) {
        this.rootView = rootView;
        this.input = input;
        this.inputLayout = inputLayout;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
