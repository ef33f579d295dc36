package app.session;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import app.settings.SettingsFragment;
import app.settings.SettingsObserver;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Dialog button/item listener shared by several screens; {@code kind} selects the action
 * performed on {@code target}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. The target must match it: 0 SessionHistoryFragment, and any
     * other value SettingsFragment. Kinds 1 (TunnelActionTask) and 2 (PayloadFragment) are
     * ConfigDialogClickListener.
     */
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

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
            default:
                {
                    SettingsFragment settings = (SettingsFragment) target;
                    settings.observeState(new SettingsObserver(settings, null, 1));
                    return;
                }
        }
    }
}
