/*
 * Handles the two per-group action buttons of the load-balance list. Action 0 opens the group
 * dialog for that group, and any other action asks for confirmation before forgetting it.
 */
package app.tunnel.ui;

import android.view.View;

import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;

public final class LoadBalanceActionListener implements View.OnClickListener {
    public final int action;
    public final LoadBalanceFragment fragment;
    public final LoadBalanceGroup group;

    public LoadBalanceActionListener(LoadBalanceFragment fragment, LoadBalanceGroup group, int action) {
        this.action = action;
        this.fragment = fragment;
        this.group = group;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int currentAction = this.action;
        LoadBalanceGroup loadBalanceGroup = this.group;
        LoadBalanceFragment loadBalanceFragment = this.fragment;
        switch (currentAction) {
            case 0:
                loadBalanceFragment.showGroupDialog(loadBalanceGroup);
                return;
            default:
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(loadBalanceFragment.requireContext());
                dialogBuilder.setTitle(R.string.load_balance_forget_title);
                // The group name fills the format argument of the message, so the user sees which
                // group will be forgotten.
                String string = loadBalanceFragment.getString(R.string.load_balance_forget_message_format, new Object[]{loadBalanceGroup.getName()});
                dialogBuilder.setMessage(string);
                // A null listener means cancel only dismisses the dialog and leaves the group
                // untouched.
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                // Forgetting happens only from the positive button, through
                // GroupForgetClickListener with the same fragment and group.
                dialogBuilder.setPositiveButton(R.string.load_balance_forget, new GroupForgetClickListener(loadBalanceFragment, loadBalanceGroup));
                dialogBuilder.show();
                return;
        }
    }
}
