/*
 * Keeps a master checkbox in step with its child checkboxes: on any child change, it ticks the
 * master exactly when every child in the map is checked. The BooleanRef guard passed in is raised
 * while the master is set, so any listener reading the same guard ignores the change event this
 * causes. Both kinds run the same logic, but kind 0 also requires the map to be a LinkedHashMap.
 */
package app.tunnel.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MasterCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final CheckBox masterBox;
    public final Map checkBoxes;
    public final kotlin.jvm.internal.Ref.BooleanRef guard;

    public MasterCheckListener(kotlin.jvm.internal.Ref.BooleanRef guard, CheckBox masterBox, Map checkBoxes, int kind) {
        this.kind = kind;
        this.guard = guard;
        this.masterBox = masterBox;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        kotlin.jvm.internal.Ref.BooleanRef guard;
        switch (this.kind) {
            case 0:
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.checkBoxes;
                guard = this.guard;
                // Returns early while the guard is up, so child changes made by whichever listener
                // is already changing boxes under the same guard are not re-evaluated.
                if (guard.element) {
                    return;
                }
                guard.element = true;
                Collection values = linkedHashMap.values();
                // Starts true, so an empty map leaves the master checked; the loop stops at the
                // first unchecked child.
                boolean allChecked = true;
                if (values == null || !values.isEmpty()) {
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        if (!((CheckBox) it.next()).isChecked()) {
                            allChecked = false;
                            break;
                        }
                    }
                }
                // setChecked calls the master's own change listener synchronously when the state
                // changes, and the guard is still true at that moment.
                this.masterBox.setChecked(allChecked);
                // Lowered again afterwards so that the next child change is handled.
                guard.element = false;
                return;
            default:
                guard = this.guard;
                if (guard.element) {
                    return;
                }
                guard.element = true;
                Collection values2 = this.checkBoxes.values();
                boolean allChecked2 = true;
                if (values2 == null || !values2.isEmpty()) {
                    Iterator it2 = values2.iterator();
                    while (it2.hasNext()) {
                        if (!((CheckBox) it2.next()).isChecked()) {
                            allChecked2 = false;
                            break;
                        }
                    }
                }
                this.masterBox.setChecked(allChecked2);
                guard.element = false;
                return;
        }
    }
}
