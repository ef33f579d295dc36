/*
 * Holds view references for the config screen and for one config row, each resolved by id once at
 * construction so callers read fields instead of repeating findViewById. The screen binding can
 * only be built through inflate, which inflates fragment_config without attaching it. The row
 * binding wraps an already-inflated item_config view, as ConfigListAdapter does in
 * onCreateViewHolder.
 */
package app.ui.config

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braroro.app.R

/** Views of fragment_config, looked up once like a generated view binding. */
class ConfigScreenBinding private constructor(@JvmField val root: LinearLayout) {
    /**
     * These initializers run in declaration order right after root is set. Each !! throws
     * NullPointerException during construction if the layout lacks that id, so a missing view
     * fails at inflate rather than on first use.
     */
    @JvmField val messageText: TextView = root.findViewById<TextView>(R.id.messageText)!!
    @JvmField val searchInput: EditText = root.findViewById<EditText>(R.id.configSearchInput)!!
    @JvmField val actionsToggle: Button = root.findViewById<Button>(R.id.configActionsToggle)!!
    @JvmField val actionsPanel: LinearLayout = root.findViewById<LinearLayout>(R.id.configActionsPanel)!!
    @JvmField val newSshButton: Button = root.findViewById<Button>(R.id.newSshButton)!!
    @JvmField val newXrayButton: Button = root.findViewById<Button>(R.id.newXrayButton)!!
    @JvmField val importFileButton: Button = root.findViewById<Button>(R.id.importFileButton)!!
    @JvmField val importLinkButton: Button = root.findViewById<Button>(R.id.importLinkButton)!!
    @JvmField val restoreBackupButton: Button = root.findViewById<Button>(R.id.restoreBackupButton)!!
    @JvmField val backupButton: Button = root.findViewById<Button>(R.id.backupButton)!!
    @JvmField val selectionBar: LinearLayout = root.findViewById<LinearLayout>(R.id.selectionBar)!!
    @JvmField val selectionCountText: TextView = root.findViewById<TextView>(R.id.selectionCountText)!!
    @JvmField val selectAllButton: Button = root.findViewById<Button>(R.id.selectAllButton)!!
    @JvmField val createLoadBalanceButton: Button = root.findViewById<Button>(R.id.createLoadBalanceButton)!!
    @JvmField val deleteSelectedButton: Button = root.findViewById<Button>(R.id.deleteSelectedButton)!!
    @JvmField val clearSelectionButton: Button = root.findViewById<Button>(R.id.clearSelectionButton)!!
    @JvmField val emptyText: TextView = root.findViewById<TextView>(R.id.configEmptyText)!!
    /**
     * The list is read as a RecyclerView, so the view with this id must be one, or construction
     * fails with a cast error.
     */
    @JvmField val configList: RecyclerView = root.findViewById<RecyclerView>(R.id.configList)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): ConfigScreenBinding =
            ConfigScreenBinding(inflater.inflate(R.layout.fragment_config, parent, false) as LinearLayout)
    }
}

/** Views of one item_config row. */
class ConfigItemBinding(@JvmField val root: View) {
    /**
     * Unlike the screen binding, the constructor is public and accepts any View, so the caller
     * must pass a view inflated from item_config. The same !! lookups throw at construction for
     * any missing id.
     */
    @JvmField val selectedCheck: CheckBox = root.findViewById<CheckBox>(R.id.configSelectedCheck)!!
    @JvmField val nameText: TextView = root.findViewById<TextView>(R.id.configNameText)!!
    @JvmField val detailText: TextView = root.findViewById<TextView>(R.id.configDetailText)!!
    @JvmField val statusText: TextView = root.findViewById<TextView>(R.id.configStatusText)!!
    @JvmField val menuButton: ImageButton = root.findViewById<ImageButton>(R.id.configMenuButton)!!
}
