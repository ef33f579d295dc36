package app.ui.config;

import app.ui.ToggleCallback;
import app.ui.binding2.SettingsFormBinding;

public final class ToggleResultListener implements ToggleCallback {
    public final SettingsFormBinding settingsBinding;

    public ToggleResultListener(SettingsFormBinding sshFormBinding) {
        this.settingsBinding = sshFormBinding;
    }

    @Override
    public final void a(boolean enabled) {
        // Only a true result refreshes SSH transport visibility; false leaves the form as it is.
        if (enabled) {
            ConfigFragment.updateSshTransportVisibility(this.settingsBinding);
        }
    }
}
