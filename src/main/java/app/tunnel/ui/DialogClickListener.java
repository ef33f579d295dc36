/*
 * Handles clicks for three config-screen dialogs, picked by the kind code stored with four untyped
 * arguments. Kind 2 opens a single-choice list of payload templates. Kind 3 gathers the configs
 * ticked in a backup dialog and exports them. Every other kind, 0 and 1 included, parses a pasted
 * SSH account into the settings form. Each branch casts first to fourth to the types it expects,
 * so a caller must pass them in that branch's order, or the click fails with ClassCastException.
 */
package app.tunnel.ui;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.ConfigLockField;
import com.braroro.app.data.model.PayloadTemplate;
import com.braroro.app.data.model.SshConfig;
import com.braroro.app.data.model.TunnelConfig;
import app.tunnel.ConnectionParser;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ChoiceClickListener;
import app.ui.config.ConfigFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The listener keeps no state beyond its five final fields, which onClick only reads. What each
 * Object field means changes with kind.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DialogClickListener(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        int index = 0;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 2: {
                    ConfigFragment fragment = (ConfigFragment) first;
                    ConfigFieldLocks locks = (ConfigFieldLocks) second;
                    kotlin.jvm.internal.Ref.ObjectRef templateRef = (kotlin.jvm.internal.Ref.ObjectRef) third;
                    SettingsFormBinding form = (SettingsFormBinding) fourth;
                    // A locked payload field turns the click into a no-op, with neither a dialog
                    // nor a toast.
                    if (!locks.contains(ConfigLockField.PAYLOAD)) {
                        List templates = fragment.templates;
                        if (!templates.isEmpty()) {
                            // Index of the currently selected template, or -1 if none matches
                            Iterator iterator = templates.iterator();
                            // Counts up until a template id equals the id held in templateRef.
                            // With templates [A, B, C] and B selected, the loop breaks at 1.
                            // Running off the end sets -1, which setSingleChoiceItems treats as no
                            // checked item. areEqual is null-safe, so a null selection matches
                            // only a template whose id is null.
                            int selectedIndex = 0;
                            while (true) {
                                if (!iterator.hasNext()) {
                                    selectedIndex = -1;
                                    break;
                                }
                                String id = ((PayloadTemplate) iterator.next()).getId();
                                PayloadTemplate current = (PayloadTemplate) templateRef.element;
                                if (kotlin.jvm.internal.Intrinsics.areEqual(id, current != null ? current.getId() : null)) {
                                    break;
                                }
                                selectedIndex++;
                            }
                            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext());
                            builder.setTitle(R.string.config_payload_template_title);
                            // Names are copied in the same order as templates, so row i in the
                            // dialog is templates.get(i).
                            ArrayList list = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(templates, 10));
                            Iterator nameIterator = templates.iterator();
                            while (nameIterator.hasNext()) {
                                list.add(((PayloadTemplate) nameIterator.next()).getName());
                            }
                            CharSequence[] sequences = (CharSequence[]) list.toArray(new String[0]);
                            // The same templateRef holder read for preselection is handed to the
                            // choice listener, together with the form, fragment and locks.
                            ChoiceClickListener listener = new ChoiceClickListener(templates, templateRef, form, fragment, locks);
                            builder.setSingleChoiceItems(sequences, selectedIndex, listener);
                            // Cancel has no listener of its own, so it only closes the dialog.
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.create().show();
                            return;
                        }
                        // This is reached only when the field is unlocked but the fragment has no
                        // templates, so the user gets a toast instead of an empty list.
                        String message = fragment.getString(R.string.config_toast_no_payload_templates);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        fragment.showToast(message);
                    }
                    return;
            }
            case 3: {
                    ArrayList list = (ArrayList) first;
                    androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) second;
                    ConfigFragment fragment = (ConfigFragment) third;
                    boolean[] checked = (boolean[]) fourth;
                    // checked runs parallel to list: checked[i] tells whether the i-th config is
                    // ticked, so it must be at least as long as list. For example, list [A, B, C]
                    // with checked {true, false, true} exports [A, C].
                    ArrayList selected = new ArrayList();
                    int size = list.size();
                    int position = 0;
                    while (position < size) {
                        Object item = list.get(position);
                        position++;
                        int nextIndex = index + 1;
                        // index goes negative only after int overflow, and the helper then throws
                        // before checked is read at a negative position.
                        if (index < 0) {
                            kotlin.collections.CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        TunnelConfig config = (TunnelConfig) item;
                        if (checked[index]) {
                            selected.add(item);
                        }
                        index = nextIndex;
                    }
                    // With nothing ticked, the dialog stays open and nothing is exported.
                    // Otherwise it is dismissed before exportBackup runs.
                    if (!selected.isEmpty()) {
                        appDialog.dismiss();
                        fragment.exportBackup(selected);
                    }
                    return;
            }
            default: {
                    InputPairBinding pair = (InputPairBinding) first;
                    androidx.fragment.app.Fragment host = (ConfigFragment) second;
                    SettingsFormBinding form = (SettingsFormBinding) third;
                    androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) fourth;
                    TextInputLayout inputLayout = pair.inputLayout;
                    // Any earlier error is cleared first, so a successful parse leaves no stale
                    // message under the input.
                    inputLayout.setError(null);
                    Object result;
                    // Any throwable from trimming or parsing is wrapped as a failure Result
                    // instead of escaping the click handler.
                    try {
                        result = ConnectionParser.parseSshConfig(ConfigFragment.getTrimmedText(pair.input));
                    } catch (Throwable e) {
                        result = app.ui.binding.ResultUtils.createFailure(e);
                    }
                    // On success the parsed values fill the form: host to userInput, port as
                    // decimal text to routeInput, username to dnsExtraInput and password to
                    // dnsInput. Only then is the dialog closed.
                    if (app.ui.binding.ResultUtils.exceptionOrNull(result) == null) {
                        SshConfig config = (SshConfig) result;
                        form.userInput.setText(config.getHost());
                        form.routeInput.setText(String.valueOf(config.getPort()));
                        form.dnsExtraInput.setText(config.getUsername());
                        form.dnsInput.setText(config.getPassword());
                        appDialog.dismiss();
                    }
                    // On failure the dialog stays open and the exception message is shown under
                    // the input, or the invalid-account string when the message is null.
                    Throwable error = app.ui.binding.ResultUtils.exceptionOrNull(result);
                    if (error != null) {
                        String message = error.getMessage();
                        if (message == null) {
                            message = host.getString(R.string.config_invalid_ssh_account);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        inputLayout.setError(message);
                    }
                    return;
            }
        }
    }

}
