/*
 * Holds the views of one group row, each stored as passed, so list code can fill texts and wire
 * buttons without looking views up again; getRoot hands back the wrapping LinearLayout.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/**
 * One row of the load-balance group list (item_load_balance_group): name, profiles and mode, the
 * start/stop toggle, edit, forget and the share menu button.
 */
public final class LoadBalanceItemBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final MaterialButton editGroupButton;
    public final MaterialButton forgetGroupButton;
    public final MaterialButton groupMenuButton;
    public final TextView groupNameText;
    public final TextView groupProfilesText;
    public final MaterialButton toggleGroupButton;

    /**
     * Takes every view ready-made and checks none of them, so all seven must come from the same
     * inflated row or clicks and texts land on the wrong row.
     */
    public LoadBalanceItemBinding(LinearLayout rootView, MaterialButton editGroupButton, MaterialButton forgetGroupButton, MaterialButton groupMenuButton, TextView groupNameText, TextView groupProfilesText, MaterialButton toggleGroupButton) {
        this.rootView = rootView;
        this.editGroupButton = editGroupButton;
        this.forgetGroupButton = forgetGroupButton;
        this.groupMenuButton = groupMenuButton;
        this.groupNameText = groupNameText;
        this.groupProfilesText = groupProfilesText;
        this.toggleGroupButton = toggleGroupButton;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
