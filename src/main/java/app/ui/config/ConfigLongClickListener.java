/*
 * Long-pressing a config adds its ID to the fragment's selection, which is the LinkedHashSet held
 * in selection.target, and then refreshes the list. Unlike a tap, a long press never removes an
 * ID; an ID that is already selected simply stays.
 */
package app.ui.config;

import android.view.View;

import com.braroro.app.data.model.TunnelConfig;

import java.util.LinkedHashSet;

import app.tunnel2.TunnelSocketFactory;

public final class ConfigLongClickListener implements View.OnLongClickListener {
    public final TunnelConfig config;
    public final ConfigFragment owner;

    public ConfigLongClickListener(ConfigFragment configFragment, TunnelConfig tunnelConfig) {
        this.owner = configFragment;
        this.config = tunnelConfig;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        TunnelSocketFactory tunnelSocketFactory = this.owner.selection;
        String id = this.config.getId();
        tunnelSocketFactory.getClass();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        ((LinkedHashSet) tunnelSocketFactory.target).add(id);
        this.owner.refreshList();
        // Returning true marks the long click as consumed.
        return true;
    }
}
