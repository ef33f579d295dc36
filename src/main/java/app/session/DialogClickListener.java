package app.session;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import com.braroro.app.R;
import com.braroro.app.data.model.PayloadTemplate;

import alert.AlertParams;

import app.actions.PayloadFragment;
import app.dialog.DialogBuilder;
import app.settings.SettingsFragment;
import app.settings.SettingsObserver;
import app.tunnel.ui.ActionDialogClickListener;
import app.tunnel.ui.TunnelActionTask;

import collections.CollectionUtils;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import functions.Intrinsics;

/**
 * Dialog button/item listener shared by several screens; {@code kind} selects the action
 * performed on {@code target}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. The target must match it: 0 SessionHistoryFragment, 1
     * TunnelActionTask, 2 PayloadFragment, and any other value SettingsFragment.
     */
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only kind 2 uses which, as an index into the template list.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    SessionHistoryFragment fragment = (SessionHistoryFragment) target;
                    // Runs in the view lifecycle scope, so the task is cancelled when the
                    // fragment's view is destroyed.
                    BuildersKt.launch(
                            LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            new SessionSaveTask(fragment, null, 0));
                    return;
                }
            case 1:
                {
                    ((TunnelActionTask) target).execute();
                    return;
                }
            case 2:
                {
                    PayloadFragment payloads = (PayloadFragment) target;
                    // An index outside the list yields null, and then no menu is shown.
                    PayloadTemplate selectedTemplate =
                            (PayloadTemplate) CollectionUtils.getOrNull(which, payloads.templates);
                    if (selectedTemplate != null) {
                        String loadText = payloads.getString(R.string.payload_action_load);
                        String deleteText = payloads.getString(R.string.action_delete);
                        DialogBuilder builder = new DialogBuilder(payloads.requireContext());
                        AlertParams params = (AlertParams) builder.params;
                        params.title = selectedTemplate.getName();
                        // The built-in template can be loaded but not deleted.
                        CharSequence[] values = Intrinsics.areEqual(selectedTemplate.getId(), "built-in-http-host")
                                ? new String[] {loadText}
                                : new String[] {loadText, deleteText};
                        // The item index passed to this listener matches the values array above: 0
                        // is load and 1 is delete.
                        ActionDialogClickListener itemListener =
                                new ActionDialogClickListener(payloads, 1, selectedTemplate);
                        params.items = values;
                        params.itemsListener = itemListener;
                        builder.setCancelButtonText();
                        builder.show();
                    }
                    return;
                }
            default:
                {
                    SettingsFragment settings = (SettingsFragment) target;
                    settings.runAction(new SettingsObserver(settings, null, 1));
                    return;
                }
        }
    }
}
