/*
 * Keeps dependent settings fields enabled only while their controlling switch is on, with kind
 * choosing the pair. Kind 0 covers the log auto-clear limit field, 1 the reconnect delay field and
 * timeout spinner, and any other kind both DNS fields. SettingsBinder applies the same rules when
 * it binds stored settings.
 */
package app.settings;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsCheckedChangeListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                ((EditText) this.fragment.getBinding().hintText).setEnabled(isChecked);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                ((EditText) this.fragment.getBinding().reconnectDelayEditText).setEnabled(isChecked);
                ((Spinner) this.fragment.getBinding().reconnectTimeoutSpinner).setEnabled(isChecked);
                break;
            default:
                // This branch reads the DNS switch itself instead of isChecked, so both DNS fields
                // follow that switch whichever button fired.
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                boolean checked = ((SwitchMaterial) this.fragment.getBinding().okButton).isChecked();
                ((EditText) this.fragment.getBinding().labelText).setEnabled(checked);
                ((EditText) this.fragment.getBinding().footerView).setEnabled(checked);
                break;
        }
    }
}
