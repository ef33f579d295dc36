/*
 * Handles clicks from the config screen's menu buttons, chosen by the action code given at
 * construction. Codes 0 and 8 open document pickers, and 1 to 3 work on the selection in
 * owner.selection.target. Codes 4 to 6 open creation flows, 7 toggles the actions panel, 9 asks
 * for an import link, and every other code starts a backup. All state lives on the owning
 * ConfigFragment; this class only reads and changes it.
 */
package app.ui.config;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import app.pickers.InputDialogHelper;
import app.tunnel.ui.ActionDialogClickListener;
import app.tunnel2.TunnelSocketFactory;

public final class ConfigMenuListener implements View.OnClickListener {
    // Selects which menu action this listener performs.
    public final int action;
    public final ConfigFragment owner;

    public ConfigMenuListener(ConfigFragment configFragment, int i) {
        this.action = i;
        this.owner = configFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String name;
        switch (this.action) {
            case 0:
                this.owner.backupFilePicker.launch(new String[]{"application/x-1ftunnel-backup", "application/json", "*/*"});
                return;
            case 1:
                this.owner.clearSelection();
                return;
            case 2:
                TunnelSocketFactory tunnelSocketFactory = this.owner.selection;
                Iterable<TunnelConfig> filteredConfigs = this.owner.filteredConfigs();
                // Collects the IDs of the configs that pass the current filter. The capacity hint
                // falls back to 10 when the size of the iterable is unknown.
                ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(filteredConfigs, 10));
                for (TunnelConfig config2 : filteredConfigs) {
                    arrayList.add(config2.getId());
                }
                Set<String> set = (LinkedHashSet<String>) tunnelSocketFactory.target;
                Set ids = kotlin.collections.CollectionsKt.toSet(arrayList);
                // Works as a select-all toggle over the visible configs. If every visible ID is
                // already selected, they are all removed; otherwise the missing ones are added.
                // For example, visible {a, b} with selection {a} becomes {a, b}, and pressing
                // again gives {}. With no visible configs the selection is left alone, but the
                // list is still refreshed.
                if (!ids.isEmpty()) {
                    if (set.containsAll(ids)) {
                        set.removeAll(ids);
                    } else {
                        set.addAll(ids);
                    }
                }
                this.owner.refreshList();
                return;
            case 3:
                // Copies the selection so that the dialog and its delete action work on a fixed
                // set, even if the selection changes while the dialog is open.
                Set<String> selectedIds = kotlin.collections.CollectionsKt.toSet((LinkedHashSet) this.owner.selection.target);
                if (!selectedIds.isEmpty()) {
                    if (!selectedIds.isEmpty()) {
                        Iterator it = selectedIds.iterator();
                        while (it.hasNext()) {
                            // Deletion is refused as a whole if any selected config is connected.
                            // The first match shows a toast, and nothing is deleted.
                            if (ConfigFragment.isConnectedTo((String) it.next())) {
                                String disconnectFirst = this.owner.getString(R.string.config_toast_disconnect_before_delete_selected);
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(disconnectFirst, "getString(...)");
                                this.owner.showToast(disconnectFirst);
                                return;
                            }
                        }
                    }
                    int size = selectedIds.size();
                    // Exactly one config uses the singular label. Larger counts use the format
                    // string, so 3 gives the plural text with 3 filled in.
                    if (size == 1) {
                        name = this.owner.getString(R.string.config_item_selected_config);
                    } else {
                        ConfigFragment configFragment = this.owner;
                        name = configFragment.getString(R.string.config_item_selected_configs_format, Integer.valueOf(size));
                    }
                    kotlin.jvm.internal.Intrinsics.checkNotNull(name);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.owner.requireContext());
                    dialogBuilder.setTitle(R.string.config_delete_selected_title);
                    ConfigFragment configFragment2 = this.owner;
                    String message = configFragment2.getString(R.string.config_delete_selected_message_format, name);
                    dialogBuilder.setMessage(message);
                    // ActionDialogClickListener action 4 receives the copied ID set; the cancel
                    // button just closes the dialog.
                    dialogBuilder.setPositiveButton(R.string.action_delete, new ActionDialogClickListener(this.owner, 4, selectedIds));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    dialogBuilder.show();
                    return;
                }
                return;
            case 4:
                guide.GuideDialogs.show(this.owner.requireContext(), R.string.lb_guide_create, new LoadBalanceDialogAction(this.owner, 0));
                return;
            case 5:
                this.owner.showSshEditor(null);
                return;
            case 6:
                this.owner.showXrayEditor(null);
                return;
            case 7:
                // The flag is flipped before updateActionsToggle runs, so the toggle is redrawn
                // from the new state.
                this.owner.actionsExpanded = !this.owner.actionsExpanded;
                this.owner.updateActionsToggle();
                return;
            case 8:
                // The config file picker accepts JSON, then any text type, then anything at all.
                this.owner.configFilePicker.launch(new String[]{"application/json", "text/*", "*/*"});
                return;
            case 9:
                Context context = this.owner.requireContext();
                String hint = this.owner.getString(R.string.config_import_link_hint);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                // Input type: multi-line text without suggestions.
                TextInputEditText input = InputDialogHelper.createTextInput(context, hint, 655361, null, this.owner.getString(R.string.config_import_link_placeholder));
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder2 = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.owner.requireContext());
                dialogBuilder2.setTitle(R.string.config_import_link_title);
                LinearLayout layout = InputDialogHelper.wrapInput(this.owner.requireContext(), input);
                dialogBuilder2.setView(layout);
                dialogBuilder2.setPositiveButton(R.string.action_import, new ActionDialogClickListener(this.owner, 3, input));
                dialogBuilder2.setNegativeButton(android.R.string.cancel, null);
                // The dialog is only created here, not shown, and is handed to focusInput together
                // with the input. The import button passes the input view to
                // ActionDialogClickListener action 3.
                InputDialogHelper.focusInput(dialogBuilder2.create(), input);
                return;
            default:
                // Any action code not listed above lands here and starts the backup flow. Only
                // configs that pass isEditable are offered.
                Iterable<TunnelConfig> iterable = this.owner.allConfigs;
                ArrayList arrayList2 = new ArrayList();
                for (TunnelConfig config3 : iterable) {
                    if (ConfigFragment.isEditable(config3)) {
                        arrayList2.add(config3);
                    }
                }
                if (arrayList2.isEmpty()) {
                    String noExportable = this.owner.getString(R.string.config_toast_no_exportable);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(noExportable, "getString(...)");
                    this.owner.showToast(noExportable);
                    return;
                }
                // Counts the configs left out of the backup. For example, 5 configs of which 3 are
                // editable gives 2, which is reported in a toast before the dialog. The case with
                // no editable config already stopped above.
                int size2 = this.owner.allConfigs.size() - arrayList2.size();
                if (size2 > 0) {
                    String excluded = this.owner.getString(R.string.config_excluded_from_backup_format, Integer.valueOf(size2));
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(excluded, "getString(...)");
                    this.owner.showToast(excluded);
                }
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder3 = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.owner.requireContext());
                dialogBuilder3.setTitle(R.string.config_backup);
                ConfigFragment configFragment3 = this.owner;
                // The dialog has two items: back up all editable configs, with their count in the
                // label, or choose configs. ActionDialogClickListener action 5 gets the editable
                // list and the index of the tapped item.
                CharSequence[] items = new String[]{configFragment3.getString(R.string.config_backup_all_format, Integer.valueOf(arrayList2.size())), this.owner.getString(R.string.config_choose_configs)};
                ActionDialogClickListener itemListener = new ActionDialogClickListener(this.owner, 5, arrayList2);
                dialogBuilder3.setItems(items, itemListener);
                dialogBuilder3.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder3.show();
                return;
        }
    }
}
