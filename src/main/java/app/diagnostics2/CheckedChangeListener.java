/*
 * One checked-change listener whose behaviour and target type are picked by kind. Kind 0 treats
 * the target as a LogPanel and saves the new checked state in a coroutine launched in the host's
 * view lifecycle scope; any other kind treats it as a SettingsFormBinding and hands it to
 * ConfigFragment.onToggleChanged.
 */
package app.diagnostics2;

import android.widget.CompoundButton;

import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ConfigFragment;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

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
                // Skipped while scrolled is set: SettingsCollector raises it around its own
                // setChecked call when syncing the switch from AppSettings, so a programmatic
                // change is not saved back.
                if (!logPanel.scrolled) {
                    // The job belongs to the view lifecycle scope, so it is cancelled when that
                    // view is destroyed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(logPanel.host.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) (Function2<Object, Object, Object>) (scope, continuation) -> SaveSettingsJobKt.saveSettingsJob(logPanel, isChecked, (Continuation) continuation));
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
