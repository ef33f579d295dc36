/*
 * Routes one click on a config-screen dialog by kind: kind 3 imports a link typed into an edit
 * field, and kinds 4 and 6 launch a coroutine in the fragment's view lifecycle scope, for a set or
 * for a single config. Kind 5 either backs up all the given configs or opens a second multi-choice
 * chooser. Any other kind copies note text into a preview's input. The owner and argument are set
 * once in the constructor and read only in onClick, so the kind decides both the action and how
 * the two Object fields are cast.
 */
package app.tunnel.ui;

import android.content.DialogInterface;
import android.text.Editable;


import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;

import java.util.ArrayList;
import java.util.Set;

import app.ui.config.ConfigFragment;
import app.ui.config.DialogNoteEditorBinding;
import app.ui.config.DialogShowDispatcher;
import app.ui.config.HtmlPreview;
import app.ui.config.MultiChoiceListener;

/**
 * One dialog click handler of the config screen (the load-balance, payload and share kinds are
 * GroupForgetClickListener, TemplateChoiceClickListener and LanClientConsentClickListener). The kind value fixes the runtime types of
 * owner and argument, so a mismatched pair fails with a ClassCastException only when the button is
 * clicked.
 */
public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick; any value other than 3, 4, 5 or 6, including 0, 1 and 2, falls
     * to the note-copy branch.
     */
    public final int kind;
    public final Object argument;
    public final Object owner;

    public ActionDialogClickListener(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 3:
                ((ConfigFragment) this.owner).importConfigLink(ConfigFragment.getTrimmedText((TextInputEditText) this.argument));
                return;
            case 4:
                ConfigFragment fragment2 = (ConfigFragment) this.owner;
                Set set = (Set) this.argument;
                // Launched in the view lifecycle scope, so the work is cancelled if the fragment's
                // view is destroyed before it finishes.
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment2.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SuspendBlockContinuation(set, fragment2, null, 15));
                return;
            case 5:
                ConfigFragment configFragment = (ConfigFragment) this.owner;
                ArrayList configs = (ArrayList) this.argument;
                // In a list dialog, which is the tapped item's index: 0 backs up every config
                // passed in, 1 opens the chooser below, and any other index does nothing.
                if (which == 0) {
                    configFragment.backUpConfigs(configs);
                    return;
                }
                if (which != 1) {
                    return;
                }
                // Java zero-fills the array, so every config starts unchecked; MultiChoiceListener
                // and DialogShowDispatcher both receive this same array object rather than a copy.
                boolean[] checkedItems = new boolean[configs.size()];
                Iterable<TunnelConfig> iterable = configs;
                // The capacity comes from the list size, with 10 used only for an Iterable of
                // unknown size. Labels are added in list order, so index i of labels and of
                // checkedItems both refer to configs.get(i).
                ArrayList labelList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (TunnelConfig tunnelConfig : iterable) {
                    // Each label is the config name plus its type's enum constant name in
                    // parentheses; for example, a config named Home whose type constant is T reads
                    // Home (T).
                    labelList.add(tunnelConfig.getName() + " (" + tunnelConfig.getType().name() + ")");
                }
                String[] labels = (String[]) labelList.toArray(new String[0]);
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(configFragment.requireContext());
                dialogBuilder.setTitle(R.string.config_choose_configs);
                CharSequence[] items = labels;
                MultiChoiceListener multiChoiceListener = new MultiChoiceListener(checkedItems);
                // multi-choice list whose checked state lives in checkedItems
                dialogBuilder.setMultiChoiceItems(items, checkedItems, multiChoiceListener);
                // Both buttons get null listeners here; the dialog instead gets
                // DialogShowDispatcher as its show listener below, which receives the checked
                // array, the configs and the fragment.
                dialogBuilder.setPositiveButton(R.string.config_back_up, null);
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                androidx.appcompat.app.AlertDialog chooserDialog = dialogBuilder.create();
                // The show listener has to be attached before show() so that it runs when the
                // dialog appears.
                chooserDialog.setOnShowListener(new DialogShowDispatcher(chooserDialog, checkedItems, configs, configFragment));
                chooserDialog.show();
                return;
            case 6:
                ConfigFragment fragment3 = (ConfigFragment) this.owner;
                TunnelConfig tunnelConfig2 = (TunnelConfig) this.argument;
                // Uses the same launch pattern as kind 4, but for the single config taken from the
                // argument.
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment3.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) new androidx.lifecycle.c0_2(fragment3, tunnelConfig2, null, 19));
                return;
            default:
                HtmlPreview htmlPreview = (HtmlPreview) this.owner;
                DialogNoteEditorBinding source = (DialogNoteEditorBinding) this.argument;
                TextInputEditText input = htmlPreview.input;
                Editable sourceText = ((TextInputEditText) source.noteInput).getText();
                // A null Editable becomes an empty string, so the target field is cleared rather
                // than left unchanged.
                String value = sourceText != null ? sourceText.toString() : null;
                if (value == null) {
                    value = "";
                }
                input.setText(value);
                Editable text = input.getText();
                // Moves the cursor to the end of the copied text, or to 0 when the field has no
                // Editable.
                input.setSelection(text != null ? text.length() : 0);
                return;
        }
    }
}
