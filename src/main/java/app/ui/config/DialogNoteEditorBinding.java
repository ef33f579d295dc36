/*
 * Holds the views of the note editor dialog for view binding: getRoot returns the root layout, and
 * the note text field and the kind number are passed in once at construction and kept unchanged.
 */
package app.ui.config;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;

/** Views of dialog_note_editor; kind is the holder kind the note editor passes (27). */
public final class DialogNoteEditorBinding implements ViewBinding {
    public final LinearLayout root;
    public final int kind;
    public final TextInputEditText noteInput;

    public DialogNoteEditorBinding(LinearLayout root, int kind, TextInputEditText noteInput) {
        this.root = root;
        this.kind = kind;
        this.noteInput = noteInput;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
