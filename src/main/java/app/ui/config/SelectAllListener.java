/*
 * Handles the select-all box for config field locks. Checking it checks every field box;
 * unchecking it unchecks all of them except the boxes whose field is in locks. Afterwards it sets
 * select-all to whether every box ended up checked, so when every field is locked, unchecking
 * snaps back to checked.
 */
package app.ui.config;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.ConfigLockField;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
    public final Map<ConfigLockField, CheckBox> checkBoxes;
    // Guards against re-entry while the boxes are being updated.
    public final kotlin.jvm.internal.Ref.BooleanRef guard;
    public final ConfigFieldLocks locks;
    public final CheckBox selectAll;

    public SelectAllListener(kotlin.jvm.internal.Ref.BooleanRef guard, Map<ConfigLockField, CheckBox> checkBoxes, CheckBox selectAll, ConfigFieldLocks locks) {
        this.guard = guard;
        this.checkBoxes = checkBoxes;
        this.selectAll = selectAll;
        this.locks = locks;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        kotlin.jvm.internal.Ref.BooleanRef guard = this.guard;
        // A call made while the guard is raised returns at once, so setChecked calls below that
        // lead back here cannot loop. The guard is lowered only at the very end.
        if (guard.element) {
            return;
        }
        guard.element = true;
        for (Map.Entry<ConfigLockField, CheckBox> entry : this.checkBoxes.entrySet()) {
            // Locked fields stay checked even when select-all is cleared. For example, with fields
            // A and B and only A locked, unchecking leaves A checked and B unchecked, so
            // select-all ends unchecked.
            entry.getValue().setChecked(isChecked || this.locks.contains(entry.getKey()));
        }
        Collection<CheckBox> values = this.checkBoxes.values();
        boolean allChecked = true;
        // An empty map counts as all checked, so select-all ends checked.
        if (values == null || !values.isEmpty()) {
            Iterator<CheckBox> it = values.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (!it.next().isChecked()) {
                        allChecked = false;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        this.selectAll.setChecked(allChecked);
        this.guard.element = false;
    }
}
