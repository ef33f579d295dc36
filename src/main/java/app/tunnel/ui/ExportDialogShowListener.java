/*
 * Installed as an export dialog's show listener, it swaps the positive button's click handler for
 * an ExportConfirmClickListener built from the same checkboxes, holder, dialog and callback. The
 * two constructors mirror ExportConfirmClickListener's: kind 0 takes a LoadBalanceFragment and an
 * ExportConfigCallback, and kind 1 takes a ConfigFragment and a ConfigExporter. onShow forwards
 * the stored fields to the matching constructor.
 */
package app.tunnel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.config.ConfigExporter;
import app.ui.config.ConfigFragment;

public final class ExportDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Chooses which ExportConfirmClickListener constructor onShow calls; the Object fields are
     * cast to match that constructor.
     */
    public final int kind;
    public final CheckBox checkBox;
    public final Object context;
    public final CheckBox includeAll;
    public final androidx.fragment.app.Fragment owner;
    public final CheckBox protectChecked;
    public final Map checkBoxes;
    public final Object callback;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final kotlin.jvm.internal.Ref.ObjectRef expiryHolder;

    public ExportDialogShowListener(Context context, CheckBox checkBox, CheckBox includeAll, CheckBox protectChecked, ExportConfigCallback exportLauncher, LoadBalanceFragment owner, androidx.appcompat.app.AlertDialog dialog, LinkedHashMap checkBoxes, kotlin.jvm.internal.Ref.ObjectRef expiryHolder) {
        this.kind = 0;
        this.dialog = dialog;
        this.checkBoxes = checkBoxes;
        this.expiryHolder = expiryHolder;
        this.checkBox = checkBox;
        this.includeAll = includeAll;
        this.protectChecked = protectChecked;
        this.context = context;
        this.owner = owner;
        this.callback = exportLauncher;
    }

    public ExportDialogShowListener(CheckBox checkBox, CheckBox includeAll, CheckBox protectChecked, ConfigFieldLocks locks, androidx.appcompat.app.AlertDialog dialog, Map checkBoxes, kotlin.jvm.internal.Ref.ObjectRef expiryHolder, ConfigExporter callback, ConfigFragment owner) {
        this.kind = 1;
        this.dialog = dialog;
        this.checkBoxes = checkBoxes;
        this.context = locks;
        this.checkBox = checkBox;
        this.owner = owner;
        this.callback = callback;
        this.expiryHolder = expiryHolder;
        this.includeAll = includeAll;
        this.protectChecked = protectChecked;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                // An AlertDialog has its buttons only once it has been shown, so the button is
                // fetched in onShow rather than while the dialog is built. From then on
                // ExportConfirmClickListener calls dismiss itself.
                androidx.appcompat.app.AlertDialog appDialog = this.dialog;
                // replaces the positive button's default dismiss behaviour
                appDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ExportConfirmClickListener((Context) this.context, this.checkBox, this.includeAll, this.protectChecked, (ExportConfigCallback) this.callback, (LoadBalanceFragment) this.owner, appDialog, (LinkedHashMap) this.checkBoxes, this.expiryHolder));
                return;
            default:
                androidx.appcompat.app.AlertDialog appDialog2 = this.dialog;
                // Uses the stored dialog, not the DialogInterface handed to onShow, which is
                // ignored.
                appDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ExportConfirmClickListener(this.checkBox, this.includeAll, this.protectChecked, (ConfigFieldLocks) this.context, appDialog2, this.checkBoxes, this.expiryHolder, (ConfigExporter) this.callback, (ConfigFragment) this.owner));
                return;
        }
    }
}
