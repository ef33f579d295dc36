package app.nettools;

import android.view.View;
import android.widget.AdapterView;

import com.braroro.app.data.model.TunnelConfig;

import l3.h_2;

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
        this.fragment.selectedConfig = (TunnelConfig) h_2.i0(i, this.fragment.configs);
    }
}
