/*
 * Handles a click on a config row's menu button by opening a popup of actions for that config. The
 * click reads the host fragment, the anchor button and the config from its generic fields, then
 * builds the menu. Item selection goes to a MenuItemHandler of kind 2 bound to the same fragment
 * and config, and nothing is kept after the menu is shown.
 */
package app.tunnel.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;
import app.home.MenuItemHandler;
import app.ui.config.ConfigFragment;


/**
 * The per-config menu of the config list. The shrinker had merged three other clicks into this
 * class by kind; they are GroupShareMenuListener (load-balance share menu), AddTargetClickListener
 * (settings) and OptionCheckClickListener.
 */
public final class ActionMenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; that switch has only a default branch, so any value opens the
     * config menu.
     */
    public final int kind;
    public final Object host;
    public final Object binding;
    public final Object extra;

    /**
     * host must be a ConfigFragment, binding an ImageButton and extra a TunnelConfig, or the casts
     * in onClick throw ClassCastException.
     */
    public ActionMenuClickListener(Object host, Object binding, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.binding = binding;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int index = 0;
        Object host = this.host;
        int currentKind = this.kind;
        Object binding = this.binding;
        Object extra = this.extra;
        boolean targetExists = false;
        switch (currentKind) {
            default:
                ConfigFragment configFragment_1 = (ConfigFragment) host;
                ImageButton imageButton_1 = (ImageButton) binding;
                TunnelConfig tunnelConfig_1 = (TunnelConfig) extra;
                boolean isEditable_1 = ConfigFragment.isEditable(tunnelConfig_1);
                // The menu is anchored to the clicked button. Item ids 1 to 5 tell the handler
                // which action was picked, and order arguments 0 to 4 keep edit first and delete
                // last. Copy link and file export are added only when ConfigFragment.isEditable
                // accepts the config, so any other config gets three items.
                PopupMenu popupMenu_2 = new PopupMenu(configFragment_1.requireContext(), imageButton_1);
                popupMenu_2.getMenu().add(0, 1, 0, R.string.action_edit);
                if (isEditable_1) {
                    popupMenu_2.getMenu().add(0, 2, 1, R.string.action_copy_link);
                    popupMenu_2.getMenu().add(0, 3, 2, R.string.action_export_file);
                }
                popupMenu_2.getMenu().add(0, 4, 3, R.string.action_duplicate);
                popupMenu_2.getMenu().add(0, 5, 4, R.string.action_delete);
                popupMenu_2.setOnMenuItemClickListener(new MenuItemHandler(configFragment_1, 2, tunnelConfig_1));
                popupMenu_2.show();
                return;
        }
    }

}
