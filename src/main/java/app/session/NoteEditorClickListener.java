/*
 * Opens an editor dialog for an HTML note field when its preview is tapped. It inflates the editor
 * layout, fills its input with the field's current text and shows a dialog with Cancel and Save
 * buttons. The dialog is stored on the holder, so a second tap while it is still showing does
 * nothing. Save passes the holder and the editor binding to ActionDialogClickListener kind 7, and
 * a dismiss listener gets the holder and the dialog.
 */
package app.session;

import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;


import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;


import app.dialog.DialogBuilder;
import app.tunnel.ui.ActionDialogClickListener;
import app.ui.binding.ResultUtils;
import app.ui.config.DialogDismissListener;
import app.ui.config.DialogNoteEditorBinding;
import app.ui.config.HtmlPreview;





/**
 * The default kind of ActionClickListener (the shrinker merged them): the "Edit Note" dialog of
 * an HTML field (HtmlPreview).
 */
public final class NoteEditorClickListener implements View.OnClickListener {
    /**
     * Not read by onClick beyond the switch: every value takes the default branch.
     */
    public final int kind;
    public final Object target;

    public NoteEditorClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        String currentValue = null;
        Object target = this.target;
        switch (kind) {
            default:
                {
                    HtmlPreview holder = (HtmlPreview) target;
                    boolean clickable = holder.clickable;
                    // A tap on a preview that is not clickable, or whose holder is released, is
                    // ignored.
                    if (clickable) {
                        View preview = holder.webView;
                        if (clickable && !holder.released) {
                            Dialog existingDialog = holder.dialog;
                            // Allows one editor per holder at a time: a dialog that is still
                            // showing blocks a new one, and a dismissed one is replaced.
                            if (existingDialog == null || !existingDialog.isShowing()) {
                                View dialogView = LayoutInflater.from(preview.getContext())
                                        .inflate(R.layout.dialog_note_editor, null, false);
                                // Holds the id of the view being looked up, input first and then
                                // layout, so the exception below names the one that was missing.
                                int missingId = R.id.noteEditorInput;
                                TextInputEditText noteInput =
                                        (TextInputEditText) ResultUtils.findChildViewById(dialogView, R.id.noteEditorInput);
                                if (noteInput != null) {
                                    missingId = R.id.noteEditorLayout;
                                    if ((TextInputLayout) ResultUtils.findChildViewById(dialogView, R.id.noteEditorLayout) != null) {
                                        LinearLayout root = (LinearLayout) dialogView;
                                        DialogNoteEditorBinding dialogBinding = new DialogNoteEditorBinding(root, 27, noteInput);
                                        // Caps the edited text at 32000 characters; the filter
                                        // also applies to the text set below, so a longer field
                                        // value loads cut to that length.
                                        noteInput.setFilters(
                                                new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(32000)});
                                        Editable fieldText = holder.input.getText();
                                        if (fieldText != null) {
                                            currentValue = fieldText.toString();
                                        }
                                        // A field with null text opens an empty editor; the next
                                        // line puts the cursor at the end, for example at 120 for
                                        // a 120-character note.
                                        noteInput.setText(currentValue == null ? "" : currentValue);
                                        CharSequence inputText = noteInput.getText();
                                        noteInput.setSelection(inputText != null ? inputText.length() : 0);
                                        // Keeps the scroll bar shown, so a long note visibly
                                        // scrolls inside the dialog.
                                        noteInput.setVerticalScrollBarEnabled(true);
                                        noteInput.setScrollbarFadingEnabled(false);
                                        noteInput.setOverScrollMode(1); // OVER_SCROLL_IF_CONTENT_SCROLLS
                                        DialogBuilder builder = new DialogBuilder(preview.getContext());
                                        builder.setTitle("Edit Note");
                                        builder.setView(root);
                                        builder.setNegativeButton("Cancel", null);
                                        ActionDialogClickListener saveListener =
                                                new ActionDialogClickListener(holder, 7, dialogBinding);
                                        builder.setPositiveButton("Save", saveListener);
                                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                                        // Attached before show, so the dialog's closing by Save,
                                        // Cancel or back reaches the listener.
                                        dialog.setOnDismissListener(new DialogDismissListener(holder, dialog));
                                        // Stored before show, so the check on the next tap sees
                                        // the open dialog.
                                        holder.dialog = dialog;
                                        dialog.show();
                                        Window window = dialog.getWindow();
                                        if (window != null) {
                                            // Resize mode shrinks the dialog's layout above the
                                            // keyboard instead of covering the input.
                                            window.setSoftInputMode(16); // SOFT_INPUT_ADJUST_RESIZE
                                        }
                                        return;
                                    }
                                }
                                // Reached only when a required view is absent from the inflated
                                // layout; the message gives its full resource name.
                                String resourceName = dialogView.getResources().getResourceName(missingId);
                                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
                            }
                        }
                    }
                    return;
                }
        }
    }
}
