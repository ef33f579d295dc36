package app.diagnostics2;

import android.widget.CompoundButton;

import androidx.lifecycle.m0_2;

import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ConfigFragment;

import y3.Intrinsics;

/**
 * kind 0 serves the log panel's auto-scroll switch and any other kind forwards a settings form
 * toggle to ConfigFragment.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                LogPanel logPanel = (LogPanel) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                // scrolled is true only while SettingsCollector copies the stored setting into the
                // switch, so that change is not saved back as if the user made it.
                if (!logPanel.scrolled) {
                    j4.x_2.m(m0_2.e(logPanel.host.m()), null, null, new SaveSettingsJob(isChecked, logPanel, null), 3);
                    break;
                }
                break;
            default:
                SettingsFormBinding settingsFormBinding = (SettingsFormBinding) this.target;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                ConfigFragment.onToggleChanged(settingsFormBinding);
                break;
        }
    }
}
