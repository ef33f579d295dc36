/*
 * Handles a click in a dialog according to kind. Kind 1 runs a task. Every other kind takes target
 * as the payload screen and which as an index into its template list. It then opens a second
 * dialog that offers load, or load and delete, for that template.
 */
package app.session;

import android.content.DialogInterface;

import com.braroro.app.R;
import com.braroro.app.data.model.PayloadTemplate;

import app.actions.PayloadFragment;
import app.dialog.DialogBuilder;
import app.actions.TemplateChoiceClickListener;
import app.tunnel.ui.TunnelActionTask;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * The config-side kinds of DialogClickListener (the shrinker merged them into one class):
 * 1 runs a TunnelActionTask, 2 shows the load/delete menu for a payload template.
 */
public final class ConfigDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Only 1 is tested; any other value takes the default branch, so its target must be a
     * PayloadFragment.
     */
    public final int kind;
    public final Object target;

    public ConfigDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 1:
                {
                    ((TunnelActionTask) target).invoke();
                    return;
                }
            default:
                {
                    PayloadFragment payloads = (PayloadFragment) target;
                    // getOrNull gives null for an index outside the list, such as a negative
                    // button value, and then no menu opens.
                    PayloadTemplate selectedTemplate =
                            (PayloadTemplate) CollectionsKt.getOrNull(payloads.templates, which);
                    if (selectedTemplate != null) {
                        String loadText = payloads.getString(R.string.payload_action_load);
                        String deleteText = payloads.getString(R.string.action_delete);
                        DialogBuilder builder = new DialogBuilder(payloads.requireContext());
                        builder.setTitle(selectedTemplate.getName());
                        // The built-in template can be loaded but not deleted.
                        CharSequence[] values = Intrinsics.areEqual(selectedTemplate.getId(), "built-in-http-host")
                                ? new String[] {loadText}
                                : new String[] {loadText, deleteText};
                        // Load is at index 0 in both arrays, so a choice of 0 means load whether
                        // or not delete is offered; with the two-entry array, 1 means delete.
                        TemplateChoiceClickListener itemListener =
                                new TemplateChoiceClickListener(payloads, selectedTemplate);
                        builder.setItems(values, itemListener);
                        // Adds a cancel button that closes the menu without acting on the
                        // template.
                        builder.setCancelButtonText();
                        builder.show();
                    }
                    return;
                }
        }
    }
}
