/*
 * Handles a dropdown pick by calling ConfigFragment.updateXrayVisibility with the form binding,
 * edit state, both option lists, fragment and field locks captured at construction. The picked
 * position and id are not passed on, so the new choice reaches that method only through the
 * binding and edit state.
 */
package app.ui.config;

import android.view.View;
import android.widget.AdapterView;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;

import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.List;

/**
 * Refreshes the Xray section's visibility when a dropdown item is picked.
 */
public final class ConfigItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Chosen by the creator; it selects a branch of the switch in onItemClick.
     */
    public final int variant;
    public final ProfileFormBinding profileBinding;
    public final ConfigEditState editState;
    public final List primaryOptions;
    public final ConfigFragment fragment;
    public final List secondaryOptions;
    public final ConfigFieldLocks fieldLocks;

    public ConfigItemClickListener(ProfileFormBinding profileFormBinding, ConfigEditState configEditState, List list, ConfigFragment configFragment, List list2, ConfigFieldLocks configFieldLocks, int i) {
        this.variant = i;
        this.profileBinding = profileFormBinding;
        this.editState = configEditState;
        this.primaryOptions = list;
        this.fragment = configFragment;
        this.secondaryOptions = list2;
        this.fieldLocks = configFieldLocks;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (this.variant) {
            case 0:
                List configList = this.secondaryOptions;
                ConfigFieldLocks locks = this.fieldLocks;
                ConfigFragment.updateXrayVisibility(this.profileBinding, this.editState, this.primaryOptions, this.fragment, configList, locks);
                return;
            default:
                List list = this.secondaryOptions;
                ConfigFieldLocks list2 = this.fieldLocks;
                ConfigFragment.updateXrayVisibility(this.profileBinding, this.editState, this.primaryOptions, this.fragment, list, list2);
                return;
        }
    }
}
