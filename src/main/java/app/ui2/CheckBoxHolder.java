/*
 * Pairs a MaterialCheckBox with a mutable CheckBoxState, which stays null until a caller assigns
 * it.
 */
package app.ui2;

import com.google.android.material.checkbox.MaterialCheckBox;

import checkbox.CheckBoxState;

public final class CheckBoxHolder {
    public final MaterialCheckBox checkBox;
    public CheckBoxState state;

    public CheckBoxHolder(MaterialCheckBox materialCheckBox) {
        this.checkBox = materialCheckBox;
    }
}
