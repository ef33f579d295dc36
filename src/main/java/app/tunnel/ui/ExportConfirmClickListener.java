/*
 * Handles the positive button of an export dialog. It collects the keys of the ticked field
 * checkboxes into a ConfigFieldLocks, dismisses the dialog, then either asks for a password first
 * or exports straight away. Kind 0, owned by a LoadBalanceFragment, builds ExportOptions and hands
 * them with the password to an ExportConfigCallback. Kind 1, owned by a ConfigFragment, merges the
 * ticked fields into existing locks and calls ConfigExporter.exportOrSave, either directly or
 * through a PasswordCallback. Each constructor fixes the kind and what context and callback hold,
 * and the casts in onClick rely on that pairing.
 */
package app.tunnel.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.data.store.ExportOptions;
import app.ui.config.ConfigExporter;
import app.ui.config.ConfigFragment;
import app.ui.config.PasswordCallback;

public final class ExportConfirmClickListener implements View.OnClickListener {
    /**
     * Set to 0 by the first constructor and 1 by the second; context holds a Context for kind 0
     * and the existing locks for kind 1.
     */
    public final int kind;
    public final CheckBox checkBox;
    public final Object context;
    public final CheckBox includeAll;
    public final androidx.fragment.app.Fragment owner;
    public final CheckBox protectChecked;
    public final Object callback;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final kotlin.jvm.internal.Ref.ObjectRef expiryHolder;
    public final Map checkBoxes;

    public ExportConfirmClickListener(Context context, CheckBox checkBox, CheckBox includeAll, CheckBox protectChecked, ExportConfigCallback exportLauncher, LoadBalanceFragment owner, androidx.appcompat.app.AlertDialog dialog, LinkedHashMap checkBoxes, kotlin.jvm.internal.Ref.ObjectRef expiryHolder) {
        this.kind = 0;
        this.checkBoxes = checkBoxes;
        this.expiryHolder = expiryHolder;
        this.checkBox = checkBox;
        this.includeAll = includeAll;
        this.dialog = dialog;
        this.protectChecked = protectChecked;
        this.context = context;
        this.owner = owner;
        this.callback = exportLauncher;
    }

    public ExportConfirmClickListener(CheckBox checkBox, CheckBox includeAll, CheckBox protectChecked, ConfigFieldLocks locks, androidx.appcompat.app.AlertDialog dialog, Map checkBoxes, kotlin.jvm.internal.Ref.ObjectRef expiryHolder, ConfigExporter callback, ConfigFragment owner) {
        this.kind = 1;
        this.checkBoxes = checkBoxes;
        this.expiryHolder = expiryHolder;
        this.checkBox = checkBox;
        this.includeAll = includeAll;
        this.dialog = dialog;
        this.protectChecked = protectChecked;
        this.context = locks;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.checkBoxes;
                Context context = (Context) this.context;
                LoadBalanceFragment fragment = (LoadBalanceFragment) this.owner;
                ExportConfigCallback exportConfigCallback = (ExportConfigCallback) this.callback;
                ConfigFieldLocks.Companion companion = ConfigFieldLocks.Companion;
                LinkedHashMap linkedHashMap2 = new LinkedHashMap();
                // Keeps only the checked entries; only their key set is used afterwards.
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    if (((CheckBox) entry.getValue()).isChecked()) {
                        linkedHashMap2.put(entry.getKey(), entry.getValue());
                    }
                }
                ConfigFieldLocks from = companion.from(linkedHashMap2.keySet());
                // Here checkBox and includeAll supply the third and fourth ExportOptions values,
                // and protectChecked alone decides whether a password is asked for. The expiry is
                // whatever the holder contains, possibly null.
                ExportOptions exportOptions = new ExportOptions(from, (Long) this.expiryHolder.element, this.checkBox.isChecked(), this.includeAll.isChecked());
                // Dismissed before either path, so the export dialog is closed whether or not a
                // password prompt follows.
                this.dialog.dismiss();
                if (this.protectChecked.isChecked()) {
                    String title = fragment.getString(R.string.config_set_export_password_title);
                    // The lambda captures the options built above, so the prompt only adds the
                    // password before the callback runs.
                    v4.DateTimePickers.showPasswordPrompt(context, title, true, (kotlin.jvm.functions.Function1<char[], Object>) password -> exportConfigCallback.invoke(exportOptions, password));
                    return;
                } else {
                    // A null password is passed when protection is unticked.
                    exportConfigCallback.invoke(exportOptions, null);
                    return;
                }
            default:
                ConfigFieldLocks configFieldLocks = (ConfigFieldLocks) this.context;
                ConfigFragment configFragment = (ConfigFragment) this.owner;
                ConfigExporter configExporter = (ConfigExporter) this.callback;
                ConfigFieldLocks.Companion companion2 = ConfigFieldLocks.Companion;
                LinkedHashMap linkedHashMap3 = new LinkedHashMap();
                for (Map.Entry entry2 : (Set<Map.Entry>) this.checkBoxes.entrySet()) {
                    if (((CheckBox) entry2.getValue()).isChecked()) {
                        linkedHashMap3.put(entry2.getKey(), entry2.getValue());
                    }
                }
                ConfigFieldLocks selected = companion2.from(linkedHashMap3.keySet());
                // newly ticked fields are added to the locks already in place
                int mask = configFieldLocks.getMask();
                ConfigFieldLocks selectedLocks = new ConfigFieldLocks(selected.getMask() | mask);
                this.dialog.dismiss();
                // In this kind checkBox decides the password prompt, and includeAll and
                // protectChecked are passed on as the two boolean arguments, which differs from
                // kind 0.
                if (this.checkBox.isChecked()) {
                    String title2 = configFragment.getString(R.string.config_set_export_password_title);
                    PasswordCallback passwordCallback = new PasswordCallback(configExporter, selectedLocks, this.expiryHolder, this.includeAll, this.protectChecked);
                    v4.DateTimePickers.showPasswordPrompt(configFragment.requireContext(), title2, true, passwordCallback);
                    return;
                }
                // The password argument is null on this path, and the expiry element is passed
                // exactly as the holder has it.
                configExporter.exportOrSave(selectedLocks, this.expiryHolder.element, this.includeAll.isChecked(), this.protectChecked.isChecked(), null);
                return;
        }
    }
}
