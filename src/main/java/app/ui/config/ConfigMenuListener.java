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
import h.d_2;

/**
 * One listener class serves the config screen's buttons; action picks the branch, and any value
 * outside 0 to 9 falls to the backup branch.
 */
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
                // The backup type is offered first, then JSON, then any file as a fallback.
                this.owner.backupFilePicker.a(new String[]{"application/x-1ftunnel-backup", "application/json", "*/*"});
                return;
            case 1:
                this.owner.clearSelection();
                return;
            case 2:
                TunnelSocketFactory tunnelSocketFactory = this.owner.selection;
                Iterable<TunnelConfig> filteredConfigs = this.owner.filteredConfigs();
                ArrayList arrayList = new ArrayList(l3.j.Z(filteredConfigs, 10));
                for (TunnelConfig config2 : filteredConfigs) {
                    arrayList.add(config2.getId());
                }
                // Toggles the visible configs as a group: if all are already selected they are
                // deselected, otherwise the missing ones are added.
                Set<String> set = (LinkedHashSet<String>) tunnelSocketFactory.target;
                Set ids = l3.h_2.x0(arrayList);
                // An empty filter result changes nothing, but the list is still refreshed.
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
                Set<String> selectedIds = l3.h_2.x0((LinkedHashSet) this.owner.selection.target);
                // With nothing selected the click does nothing.
                if (!selectedIds.isEmpty()) {
                    if (!selectedIds.isEmpty()) {
                        Iterator it = selectedIds.iterator();
                        while (it.hasNext()) {
                            // A single connected config blocks the whole delete; nothing is
                            // removed and the user is told to disconnect first.
                            if (ConfigFragment.isConnectedTo((String) it.next())) {
                                String disconnectFirst = this.owner.k(R.string.config_toast_disconnect_before_delete_selected);
                                y3.j.d(disconnectFirst, "getString(...)");
                                this.owner.showToast(disconnectFirst);
                                return;
                            }
                        }
                    }
                    int size = selectedIds.size();
                    // One item uses the singular label; more use the count format, so 3 selected
                    // gives the plural text with 3.
                    if (size == 1) {
                        name = this.owner.k(R.string.config_item_selected_config);
                    } else {
                        ConfigFragment configFragment = this.owner;
                        name = configFragment.l(R.string.config_item_selected_configs_format, Integer.valueOf(size));
                    }
                    y3.j.b(name);
                    y1.b_2 dialogBuilder = new y1.b_2(this.owner.F());
                    dialogBuilder.o(R.string.config_delete_selected_title);
                    ConfigFragment configFragment2 = this.owner;
                    String message = configFragment2.l(R.string.config_delete_selected_message_format, name);
                    ((d_2) dialogBuilder.c).f = message;
                    // The ids go to ActionDialogClickListener with code 4 when the delete button
                    // is pressed.
                    dialogBuilder.n(R.string.action_delete, new ActionDialogClickListener(this.owner, 4, selectedIds));
                    dialogBuilder.m();
                    dialogBuilder.j();
                    return;
                }
                return;
            case 4:
                a.a_2.S(this.owner.F(), R.string.lb_guide_create, new LoadBalanceDialogAction(this.owner, 0));
                return;
            case 5:
                this.owner.showSshEditor(null);
                return;
            case 6:
                this.owner.showXrayEditor(null);
                return;
            case 7:
                // Flips the expanded state, then redraws the toggle to match.
                this.owner.actionsExpanded = !this.owner.actionsExpanded;
                this.owner.updateActionsToggle();
                return;
            case 8:
                this.owner.configFilePicker.a(new String[]{"application/json", "text/*", "*/*"});
                return;
            case 9:
                Context context = this.owner.F();
                String hint = this.owner.k(R.string.config_import_link_hint);
                y3.j.d(hint, "getString(...)");
                // Input type: multi-line text without suggestions.
                TextInputEditText input = InputDialogHelper.createInput(context, hint, 655361, null, this.owner.k(R.string.config_import_link_placeholder), 72);
                y1.b_2 dialogBuilder2 = new y1.b_2(this.owner.F());
                dialogBuilder2.o(R.string.config_import_link_title);
                LinearLayout layout = InputDialogHelper.wrapInput(this.owner.F(), input);
                ((d_2) dialogBuilder2.c).q = layout;
                // Code 3 receives the input field itself, so the link is read when Import is
                // pressed.
                dialogBuilder2.n(R.string.action_import, new ActionDialogClickListener(this.owner, 3, input));
                dialogBuilder2.m();
                InputDialogHelper.showDialog(dialogBuilder2.c(), input);
                return;
            default:
                // Backup: only configs passing isEditable are offered; the rest are counted and
                // reported.
                Iterable<TunnelConfig> iterable = this.owner.allConfigs;
                ArrayList arrayList2 = new ArrayList();
                for (TunnelConfig config3 : iterable) {
                    if (ConfigFragment.isEditable(config3)) {
                        arrayList2.add(config3);
                    }
                }
                // With no exportable config, show a toast and open no dialog.
                if (arrayList2.isEmpty()) {
                    String noExportable = this.owner.k(R.string.config_toast_no_exportable);
                    y3.j.d(noExportable, "getString(...)");
                    this.owner.showToast(noExportable);
                    return;
                }
                // For example, 5 configs with 3 editable gives 2 excluded, reported before the
                // dialog opens.
                int size2 = this.owner.allConfigs.size() - arrayList2.size();
                if (size2 > 0) {
                    String excluded = this.owner.l(R.string.config_excluded_from_backup_format, Integer.valueOf(size2));
                    y3.j.d(excluded, "getString(...)");
                    this.owner.showToast(excluded);
                }
                y1.b_2 dialogBuilder3 = new y1.b_2(this.owner.F());
                dialogBuilder3.o(R.string.config_backup);
                ConfigFragment configFragment3 = this.owner;
                // The first item backs up all editable configs and the second lets the user
                // choose; both go to code 5 with the editable list.
                CharSequence[] items = new String[]{configFragment3.l(R.string.config_backup_all_format, Integer.valueOf(arrayList2.size())), this.owner.k(R.string.config_choose_configs)};
                ActionDialogClickListener itemListener = new ActionDialogClickListener(this.owner, 5, arrayList2);
                d_2 params = (d_2) dialogBuilder3.c;
                params.n = items;
                params.p = itemListener;
                dialogBuilder3.m();
                dialogBuilder3.j();
                return;
        }
    }
}
