/*
 * Tapping a config toggles its ID in the fragment's selection set and then refreshes the list. The
 * action code chooses a branch, but both branches do the same thing.
 */
package app.ui.config;

import android.view.View;

import com.braroro.app.data.model.TunnelConfig;

import java.util.LinkedHashSet;
import java.util.Set;

import app.tunnel2.TunnelSocketFactory;

public final class ConfigSelectListener implements View.OnClickListener {
    public final int action;
    public final TunnelConfig config;
    public final ConfigFragment owner;

    public ConfigSelectListener(ConfigFragment configFragment, TunnelConfig tunnelConfig, int i) {
        this.action = i;
        this.owner = configFragment;
        this.config = tunnelConfig;
    }

    // Toggles the config's membership in the current selection.
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                String id = this.config.getId();
                TunnelSocketFactory tunnelSocketFactory = this.owner.selection;
                tunnelSocketFactory.getClass();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
                Set<String> set = (LinkedHashSet<String>) tunnelSocketFactory.target;
                // Set.add returns false when the ID is already present, and that turns the step
                // into a removal. For example, with selection {a}, tapping a gives {} and tapping
                // b gives {a, b}.
                if (!set.add(id)) {
                    set.remove(id);
                }
                this.owner.refreshList();
                return;
            default:
                String id2 = this.config.getId();
                TunnelSocketFactory tunnelSocketFactory2 = this.owner.selection;
                tunnelSocketFactory2.getClass();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id2, "id");
                Set<String> set2 = (LinkedHashSet<String>) tunnelSocketFactory2.target;
                // Performs the same add-or-remove toggle as action 0.
                if (!set2.add(id2)) {
                    set2.remove(id2);
                }
                this.owner.refreshList();
                return;
        }
    }
}
