/*
 * Recomputes the payload summary whenever the watched field's text changes, by passing its four
 * captured values to ConfigFragment.updatePayloadSummary; only afterTextChanged acts.
 */
package app.ui.config;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.binding2.SettingsFormBinding;

import com.braroro.app.data.model.ConfigFieldLocks;

/**
 * Refreshes the payload summary after each text change.
 */
public final class ConfigFieldTextWatcher implements TextWatcher {
    public final SettingsFormBinding settingsBinding;
    public final ConfigFieldLocks fieldLocks;
    public final ConfigFragment fragment;
    /**
     * A holder rather than a value, so the creator and updatePayloadSummary share one slot whose
     * element may be replaced after this watcher is built.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef stateRef;

    public ConfigFieldTextWatcher(kotlin.jvm.internal.Ref.ObjectRef ref, ConfigFragment configFragment, SettingsFormBinding sshFormBinding, ConfigFieldLocks configFieldLocks) {
        this.settingsBinding = sshFormBinding;
        this.fieldLocks = configFieldLocks;
        this.fragment = configFragment;
        this.stateRef = ref;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // Runs once the Editable already holds the new text, so the summary is computed from the
        // edited value.
        ConfigFragment.updatePayloadSummary(this.stateRef, this.fragment, this.settingsBinding, this.fieldLocks);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
