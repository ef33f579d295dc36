/*
 * Wires a dialog's positive button once the dialog is shown, in one of two ways chosen by
 * constructor. With a boolean array and a list (mode 0), it enables the button only while at least
 * one item is checked, keeps that in step through ItemCheckListener, and routes clicks to
 * DialogClickListener with the same array. With an InputPairBinding and a form binding (mode 1),
 * it only routes clicks to DialogClickListener.
 */
package app.ui.config;

import android.content.DialogInterface;
import android.widget.Button;

import app.ui.binding2.InputPairBinding;
import app.tunnel.ui.DialogClickListener;
import app.ui.binding2.SettingsFormBinding;

import java.util.ArrayList;

public final class DialogShowDispatcher implements DialogInterface.OnShowListener {
    public final int mode;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final Object data;
    public final ConfigFragment fragment;
    public final Object extra;

    public DialogShowDispatcher(androidx.appcompat.app.AlertDialog dialog, InputPairBinding data, ConfigFragment fragment, SettingsFormBinding extra) {
        this.mode = 1;
        this.dialog = dialog;
        this.data = data;
        this.fragment = fragment;
        this.extra = extra;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int mode = this.mode;
        Object extra = this.extra;
        Object data = this.data;
        androidx.appcompat.app.AlertDialog shownDialog = this.dialog;
        switch (mode) {
            case 0:
                boolean[] checked = (boolean[]) data;
                ArrayList selection = (ArrayList) extra;
                Button button = shownDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                int length = checked.length;
                int index = 0;
                // index doubles as the result: 1 when any entry is true, 0 otherwise. For example
                // {false, true} stops at the second entry with 1 and enables the button; an empty
                // array gives 0 and leaves it disabled.
                while (true) {
                    if (index >= length) {
                        index = 0;
                        break;
                    } else if (checked[index]) {
                        index = 1;
                        break;
                    } else {
                        index++;
                    }
                }
                button.setEnabled(index != 0);
                // ItemCheckListener writes into the same array, so later taps change what the
                // button's listener reads.
                shownDialog.getListView().setOnItemClickListener(new ItemCheckListener(checked, shownDialog, button));
                // Replacing the button's own click listener means a click no longer closes the
                // dialog by itself; the dialog is passed along instead.
                button.setOnClickListener(new DialogClickListener(selection, shownDialog, this.fragment, checked, 3));
                return;
            default:
                shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener((InputPairBinding) data, this.fragment, (SettingsFormBinding) extra, shownDialog, 4));
                return;
        }
    }

    public DialogShowDispatcher(androidx.appcompat.app.AlertDialog dialog, boolean[] data, ArrayList extra, ConfigFragment fragment) {
        this.mode = 0;
        this.dialog = dialog;
        this.data = data;
        this.extra = extra;
        this.fragment = fragment;
    }
}
