/*
 * Re-runs ConfigFragment.updateXrayVisibility whenever a button in the toggle group becomes
 * checked. It uses the form binding, edit state, option lists and field locks captured at
 * construction.
 */
package app.ui.config;

import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.List;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;

public final class ConfirmCallback implements com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final ProfileFormBinding formBinding;
    public final ConfigEditState slowDnsForm;
    public final List networkOptions;
    public final ConfigFragment owner;
    public final List securityOptions;
    public final ConfigFieldLocks locks;

    public ConfirmCallback(ProfileFormBinding profileFormBinding, ConfigEditState configEditState, List list, ConfigFragment configFragment, List list2, ConfigFieldLocks configFieldLocks) {
        this.formBinding = profileFormBinding;
        this.slowDnsForm = configEditState;
        this.networkOptions = list;
        this.owner = configFragment;
        this.securityOptions = list2;
        this.locks = configFieldLocks;
    }

    @Override
    public final void onButtonChecked(com.google.android.material.button.MaterialButtonToggleGroup group, int checkedId, boolean isConfirmed) {
        // A toggle group reports both the button that was unchecked and the one that was checked.
        // Acting only when isConfirmed is true means one switch of buttons recomputes visibility
        // once.
        if (isConfirmed) {
            ConfigFragment.updateXrayVisibility(this.formBinding, this.slowDnsForm, this.networkOptions, this.owner, this.securityOptions, this.locks);
        }
    }
}
