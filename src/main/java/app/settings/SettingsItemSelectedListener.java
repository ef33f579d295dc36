/*
 * Reacts to spinner selections: kind 0 refreshes the auto-ping hint, and any other kind enables or
 * disables the remove-target button.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

public final class SettingsItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsItemSelectedListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                this.fragment.updateAutoPingHint();
                break;
            // This matches the remove click's p - 1 mapping, so the button is disabled for the one
            // position that maps to index -1.
            default:
                // Position 0 is not a removable target.
                this.fragment.getBinding().removePingTargetButton.setEnabled(position > 0);
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
