/*
 * Pushes the master checkbox's new state to every child in the map. The shared guard stays raised
 * for the whole pass, so listeners that check it skip the change events fired by each setChecked.
 */
package app.tunnel.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class SelectAllCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final LinkedHashMap checkBoxes;
    public final kotlin.jvm.internal.Ref.BooleanRef guard;

    public SelectAllCheckListener(kotlin.jvm.internal.Ref.BooleanRef guard, LinkedHashMap checkBoxes) {
        this.guard = guard;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        kotlin.jvm.internal.Ref.BooleanRef guard = this.guard;
        // the guard keeps the per-item listeners from echoing back
        if (guard.element) {
            return;
        }
        guard.element = true;
        // Children already in the target state fire no change event, and an empty map leaves
        // everything as it is.
        Iterator it = this.checkBoxes.values().iterator();
        while (it.hasNext()) {
            ((CheckBox) it.next()).setChecked(isChecked);
        }
        guard.element = false;
    }
}
