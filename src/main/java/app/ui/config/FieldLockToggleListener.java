/*
 * Whenever the observed button's checked state changes, in either direction, recomputes the Xray
 * section's visibility through ConfigFragment.updateXrayVisibility with the binding, edit state,
 * both option lists, fragment and field locks captured at construction.
 */
package app.ui.config;

import android.widget.CompoundButton;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;

import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.List;

/**
 * Refreshes the Xray section's visibility when the button's checked state changes.
 */
public final class FieldLockToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileFormBinding profileBinding;
    public final ConfigEditState editState;
    public final List primaryOptions;
    public final ConfigFragment fragment;
    public final List secondaryOptions;
    public final ConfigFieldLocks fieldLocks;

    public FieldLockToggleListener(ProfileFormBinding profileFormBinding, ConfigEditState configEditState, List list, ConfigFragment configFragment, List list2, ConfigFieldLocks configFieldLocks) {
        this.profileBinding = profileFormBinding;
        this.editState = configEditState;
        this.primaryOptions = list;
        this.fragment = configFragment;
        this.secondaryOptions = list2;
        this.fieldLocks = configFieldLocks;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Throws if a null button is passed; the button is not otherwise used.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        ConfigFragment.updateXrayVisibility(this.profileBinding, this.editState, this.primaryOptions, this.fragment, this.secondaryOptions, this.fieldLocks);
    }
}
