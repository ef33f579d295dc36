package app.session;

import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.DialogNoteEditorBinding;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;

import alert.AlertParams;
import alert.AppDialog;

import app.dialog.DialogBuilder;
import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel.ui.ActionDialogClickListener;
import app.tunnel.ui.SuspendActionContinuation;
import app.tunnel.worker.TunnelStatsFragment;
import app.ui.binding.ResultUtils;
import app.ui.config.DialogDismissListener;
import app.ui.config.HtmlPreview;

import checkable.CheckableRow;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import coroutines.Job;

import text.StringUtils;

import textfield.FilterController;
import textfield.PasswordToggle;
import textfield.ResetController;

/**
 * Click listener shared by several screens; {@code kind} selects the action performed on
 * {@code target}.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. The target must have the type that branch casts to: 0
     * SessionHistoryFragment, 1 TunnelStatsFragment, 2 FilterController, 3 ResetController, 4
     * PasswordToggle, 5 CheckableRow, 6 AppDialog, and any other value HtmlPreview. A mismatched
     * target fails with ClassCastException on click.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Dispatches on kind. Any value outside 0 to 6 falls to the note editor branch.
     */
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        String currentValue = null;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    SessionHistoryFragment fragment = (SessionHistoryFragment) target;
                    DialogBuilder builder = new DialogBuilder(fragment.requireContext());
                    // This only asks for confirmation. The history is cleared by
                    // DialogClickListener kind 0 when the positive button is pressed.
                    builder.setTitleText(R.string.session_history_clear_title);
                    builder.setMessageText(R.string.session_history_clear_message);
                    builder.setCancelButtonText();
                    builder.setPositiveButtonText(R.string.session_history_clear, new DialogClickListener(0, fragment));
                    builder.show();
                    return;
                }
            case 1:
                {
                    TunnelStatsFragment stats = (TunnelStatsFragment) target;
                    TunnelState state = stats.tunnelState;
                    String host = state.host;
                    Integer port = state.port;
                    // The lookup needs a connected tunnel, a non-blank host and a port. Otherwise
                    // the user is told to connect first and nothing is launched.
                    if (state.connectionState == ConnectionState.CONNECTED && host != null
                            && !StringUtils.isBlank(host) && port != null) {
                        Job publicIpJob = stats.publicIpJob;
                        // Cancel any earlier lookup so two jobs cannot race to write publicIpText.
                        if (publicIpJob != null) {
                            publicIpJob.cancel(null);
                        }
                        // The text is kept in publicIpText as well as shown, so it survives
                        // outside the view.
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_checking);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                        ((MaterialButton) stats.requireBinding().checkIpButton).setEnabled(false);
                        stats.publicIpJob = BuildersKt.launch(
                                LifecycleOwnerKt.getLifecycleScope(stats.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                new SuspendActionContinuation(stats, host, port, null, 3));
                    } else {
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_connect_first);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                    }
                    return;
                }
            case 2:
                {
                    FilterController controller = (FilterController) target;
                    EditText catalogFilterInput = controller.catalogFilterInput;
                    if (catalogFilterInput != null) {
                        Editable filterText = catalogFilterInput.getText();
                        if (filterText != null) {
                            // Clear first, then reapply, so the list shows unfiltered. applyFilter
                            // still runs when getText returns null.
                            filterText.clear();
                        }
                        controller.applyFilter();
                    }
                    return;
                }
            case 3:
                ((ResetController) target).reset();
                return;
            case 4:
                {
                    PasswordToggle toggle = (PasswordToggle) target;
                    EditText editText = toggle.editText;
                    if (editText != null) {
                        // Swapping the transformation method can move the cursor, so the end
                        // position is saved and restored. The value is -1 when there is no
                        // selection, and then it is not restored.
                        int selectionEnd = editText.getSelectionEnd();
                        EditText current = toggle.editText;
                        if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            toggle.editText.setTransformationMethod(null);
                        } else {
                            toggle.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        if (selectionEnd >= 0) {
                            toggle.editText.setSelection(selectionEnd);
                        }
                        toggle.refresh();
                    }
                    return;
                }
            case 5:
                {
                    MaterialCheckBox checkBox = (MaterialCheckBox) ((CheckableRow) target).checkBox;
                    // Lets a tap anywhere on the row toggle the box.
                    checkBox.setChecked(!checkBox.isChecked());
                    return;
                }
            case 6:
                ((AppDialog) target).dismiss();
                return;
            default:
                {
                    HtmlPreview holder = (HtmlPreview) target;
                    boolean clickable = holder.clickable;
                    // The editor opens only when the holder is clickable and not released. It also
                    // does not open while a dialog it opened earlier is still showing, which
                    // prevents stacked editors.
                    if (clickable) {
                        View preview = holder.webView;
                        if (clickable && !holder.released) {
                            Dialog existingDialog = holder.dialog;
                            if (existingDialog == null || !existingDialog.isShowing()) {
                                View dialogView = LayoutInflater.from(preview.getContext())
                                        .inflate(R.layout.dialog_note_editor, null, false);
                                // missingId names the view whose lookup failed, for the exception
                                // at the end of this branch.
                                int missingId = R.id.noteEditorInput;
                                TextInputEditText noteInput =
                                        (TextInputEditText) ResultUtils.findChildViewById(dialogView, R.id.noteEditorInput);
                                if (noteInput != null) {
                                    missingId = R.id.noteEditorLayout;
                                    if ((TextInputLayout) ResultUtils.findChildViewById(dialogView, R.id.noteEditorLayout) != null) {
                                        LinearLayout root = (LinearLayout) dialogView;
                                        DialogNoteEditorBinding dialogBinding = new DialogNoteEditorBinding(root, 27, noteInput);
                                        noteInput.setFilters(
                                                new InputFilter.LengthFilter[] {new InputFilter.LengthFilter(32000)});
                                        Editable fieldText = holder.input.getText();
                                        if (fieldText != null) {
                                            currentValue = fieldText.toString();
                                        }
                                        // A null field text becomes an empty string, so setText
                                        // never receives null.
                                        noteInput.setText(currentValue == null ? "" : currentValue);
                                        CharSequence inputText = noteInput.getText();
                                        // Puts the cursor after the existing text.
                                        noteInput.setSelection(inputText != null ? inputText.length() : 0);
                                        noteInput.setVerticalScrollBarEnabled(true);
                                        noteInput.setScrollbarFadingEnabled(false);
                                        noteInput.setOverScrollMode(1); // OVER_SCROLL_IF_CONTENT_SCROLLS
                                        DialogBuilder builder = new DialogBuilder(preview.getContext());
                                        AlertParams params = (AlertParams) builder.params;
                                        params.title = "Edit Note";
                                        params.view = root;
                                        params.negativeButtonText = "Cancel";
                                        ActionDialogClickListener saveListener =
                                                new ActionDialogClickListener(holder, 7, dialogBinding);
                                        params.positiveButtonText = "Save";
                                        params.positiveButtonListener = saveListener;
                                        AppDialog dialog = builder.create();
                                        // holder.dialog is what the check above reads. The dismiss
                                        // listener receives both the holder and this dialog.
                                        dialog.setOnDismissListener(new DialogDismissListener(holder, dialog));
                                        holder.dialog = dialog;
                                        dialog.show();
                                        // The window is read after show().
                                        Window window = dialog.getWindow();
                                        if (window != null) {
                                            window.setSoftInputMode(16); // SOFT_INPUT_ADJUST_RESIZE
                                        }
                                        return;
                                    }
                                }
                                String resourceName = dialogView.getResources().getResourceName(missingId);
                                // Reached only when the layout lacks a required view.
                                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
                            }
                        }
                    }
                    return;
                }
        }
    }
}
