/*
 * Mirrors each tick in a multi-choice dialog into the shared checked array at the tapped row's
 * position.
 */
package app.ui.config;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        this.checked[which] = isChecked;
    }
}
