package app.session;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.braroro.app.R;

/**
 * Click listener shared by several screens; {@code kind} selects the action performed on
 * {@code target}.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Kind 0: the target is a SessionHistoryFragment. The other kinds the shrinker merged in are
     * PublicIpClickListener (1), ActionClickListenerLibrary (2 to 6) and NoteEditorClickListener
     * (the note editor).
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
        Object target = this.target;
        switch (kind) {
            default:
                {
                    SessionHistoryFragment fragment = (SessionHistoryFragment) target;
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                    // This only asks for confirmation. The history is cleared by
                    // DialogClickListener kind 0 when the positive button is pressed.
                    builder.setTitle(R.string.session_history_clear_title);
                    builder.setMessage(R.string.session_history_clear_message);
                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.setPositiveButton(R.string.session_history_clear, new DialogClickListener(0, fragment));
                    builder.show();
                    return;
                }
        }
    }
}
