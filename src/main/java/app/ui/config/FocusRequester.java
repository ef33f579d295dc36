/*
 * Moves keyboard focus to the given text field when run. mode selects a branch, but both branches
 * make the same call, so any mode value behaves alike.
 */
package app.ui.config;

import com.google.android.material.textfield.TextInputEditText;

public final class FocusRequester implements Runnable {
    public final TextInputEditText editText;
    public final int mode;

    public FocusRequester(TextInputEditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.editText.requestFocus();
                return;
            default:
                this.editText.requestFocus();
                return;
        }
    }
}
