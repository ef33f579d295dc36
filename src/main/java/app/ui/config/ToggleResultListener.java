/*
 * Refreshes SSH transport field visibility through ConfigFragment.updateSshTransportVisibility
 * whenever a button in the toggle group becomes checked.
 */
package app.ui.config;

import com.google.android.material.button.MaterialButtonToggleGroup;
import app.ui.binding2.SettingsFormBinding;

public final class ToggleResultListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final SettingsFormBinding settingsBinding;

    public ToggleResultListener(SettingsFormBinding sshFormBinding) {
        this.settingsBinding = sshFormBinding;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean enabled) {
        // Uncheck notifications are skipped, so a button losing its check alone causes no refresh.
        if (enabled) {
            ConfigFragment.updateSshTransportVisibility(this.settingsBinding);
        }
    }
}
