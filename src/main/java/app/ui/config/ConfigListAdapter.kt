/*
 * Binds a list of tunnel configs to item_config rows and wires each row's taps, long presses and
 * menu button to the owning fragment. The fragment supplies the current selection, and every bind
 * reads it fresh. Rebinding a row after the selection changes is what switches it between
 * connecting on tap and toggling on tap.
 */
package app.ui.config

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.tunnel.ui.ActionMenuClickListener
import app.tunnel.ui.DelegatingClickListener
import app.tunnel.ui.TunnelActionTask
import com.braroro.app.R
import com.braroro.app.data.model.TunnelConfig

/**
 * Rows of the config list. A tap connects, or toggles the row while a selection is open; a long
 * press adds the row to the selection; the menu button opens the per-config popup.
 */
class ConfigListAdapter(private val fragment: ConfigFragment) : RecyclerView.Adapter<ConfigListAdapter.Holder>() {
    class Holder(@JvmField val binding: ConfigItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<TunnelConfig> = emptyList()

    fun submit(configs: List<TunnelConfig>) {
        items = configs
        /**
         * No diffing is done, so every visible row is rebound, which also refreshes the checkboxes
         * and the connected status.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ConfigItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.item_config, parent, false)))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val config = items[position]
        val row = holder.binding
        // Any non-empty selection puts every row into selection mode. The checkbox shows and a tap
        // toggles the row instead of acting on the config.
        val selected = fragment.selectedIds()
        val selecting = selected.isNotEmpty()
        row.nameText.text = config.name
        row.detailText.text = "${config.type.name} · ${config.endpoint()}"
        // Connection state comes from a static lookup on ConfigFragment, not from the config
        // itself, so a row shows a change only when it is rebound.
        val connected = ConfigFragment.isConnectedTo(config.id)
        row.statusText.visibility = if (connected) View.VISIBLE else View.GONE
        row.statusText.text = if (connected) fragment.getString(R.string.config_status_connected) else ""
        row.selectedCheck.visibility = if (selecting) View.VISIBLE else View.GONE
        row.selectedCheck.isChecked = config.id in selected
        row.root.isActivated = config.id in selected
        // Listeners are replaced on every bind because holders are recycled. Otherwise a reused
        // row would keep the handlers of the config it showed before.
        row.root.setOnClickListener(
            if (selecting) ConfigSelectListener(fragment, config, 0)
            else DelegatingClickListener(TunnelActionTask(fragment, 4, config), 0),
        )
        row.root.setOnLongClickListener(ConfigLongClickListener(fragment, config))
        row.menuButton.setOnClickListener(ActionMenuClickListener(fragment, row.menuButton, config, 3))
    }
}
