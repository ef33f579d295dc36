package app.nettools;

import android.view.View;
import android.widget.AdapterView;

import com.braroro.app.data.model.TunnelConfig;

import kotlin.collections.CollectionsKt;

/**
 * Selects the config at the clicked position, or none when the position is out of range.
 */
public final class ConfigItemClickListener implements AdapterView.OnItemClickListener {
    public final NetToolsFragment fragment;

    public ConfigItemClickListener(NetToolsFragment netToolsFragment) {
        this.fragment = netToolsFragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // The list is read at click time, so it reflects the configs the fragment holds when the
        // click happens.
        this.fragment.selectedConfig = (TunnelConfig) CollectionsKt.getOrNull(this.fragment.configs, i);
    }
}
