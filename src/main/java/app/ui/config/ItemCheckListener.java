/*
 * Keeps a multi-choice dialog's positive button enabled only while at least one row is checked,
 * recording each tap into the checked array it shares with the dialog's other listeners.
 */
package app.ui.config;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

public final class ItemCheckListener implements AdapterView.OnItemClickListener {
    public final boolean[] checked;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final Button button;

    public ItemCheckListener(boolean[] checked, androidx.appcompat.app.AlertDialog dialog, Button button) {
        this.checked = checked;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The list view has already toggled the tapped row, so its state is read from there rather
        // than flipped here.
        boolean isItemChecked = this.dialog.getListView().isItemChecked(position);
        boolean[] states = this.checked;
        states[position] = isItemChecked;
        int length = states.length;
        boolean anyChecked = false;
        int index = 0;
        // Stops at the first checked row; with no row checked the button ends up disabled.
        while (true) {
            if (index >= length) {
                break;
            }
            if (states[index]) {
                anyChecked = true;
                break;
            }
            index++;
        }
        this.button.setEnabled(anyChecked);
    }
}
