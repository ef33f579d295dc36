/*
 * Runs one of five click actions, chosen by the kind number fixed at construction, on a target
 * that is cast to the type that kind expects. Kind 2 empties a filter field and filters again.
 * Kind 3 resets a controller. Kind 4 switches a field between masked and plain text. Kind 5 flips
 * a checkbox, and kind 6 closes a dialog. Each click reads only the two final fields, so one
 * instance can serve repeated clicks.
 */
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

import coroutines.CoroutineLauncher;
import coroutines.Job;

import text.StringUtils;

import textfield.FilterController;
import textfield.PasswordToggle;
import textfield.ResetController;

/**
 * Kinds 2 to 6 of ActionClickListener: Material text-field end-icon delegates (clear text, reset,
 * password toggle), a checkable row and a dialog dismiss that the shrinker merged in. No app
 * screen builds these kinds; the real library holds them.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; target must be the type that branch casts to, or the click
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        String currentValue = null;
        Object target = this.target;
        // Kinds outside 2 to 6 match no case, so the click does nothing.
        switch (kind) {
            case 2:
                {
                    FilterController controller = (FilterController) target;
                    EditText catalogFilterInput = controller.catalogFilterInput;
                    // With no filter field bound, the click has no effect and applyFilter is not
                    // called either.
                    if (catalogFilterInput != null) {
                        Editable filterText = catalogFilterInput.getText();
                        if (filterText != null) {
                            filterText.clear();
                        }
                        // Called after the text is cleared, so the filter runs on an empty query.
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
                        // Read before the transformation changes so the cursor can be put back
                        // afterwards; it is -1 when the field has no selection, which the check
                        // below skips.
                        int selectionEnd = editText.getSelectionEnd();
                        EditText current = toggle.editText;
                        // The text counts as masked only when the current method is a
                        // PasswordTransformationMethod; a null or any other method switches to
                        // masked.
                        if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            toggle.editText.setTransformationMethod(null);
                        } else {
                            toggle.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        if (selectionEnd >= 0) {
                            toggle.editText.setSelection(selectionEnd);
                        }
                        // Called after the switch, so it sees the new transformation method.
                        toggle.refresh();
                    }
                    return;
                }
            case 5:
                {
                    MaterialCheckBox checkBox = (MaterialCheckBox) ((CheckableRow) target).checkBox;
                    // Inverts whatever the current state is, the same as tapping the box.
                    checkBox.setChecked(!checkBox.isChecked());
                    return;
                }
            case 6:
                ((AppDialog) target).dismiss();
                return;
        }
    }
}
