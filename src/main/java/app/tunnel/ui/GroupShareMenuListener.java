/*
 * Opens a share menu for one load-balance group when its row's menu button is tapped. Each click
 * builds a new PopupMenu anchored on that button and adds two items. Item clicks go to a
 * MenuItemHandler built with kind 1, the fragment and the group, so that handler decides what each
 * item id does.
 */
package app.tunnel.ui;

import android.view.View;
import android.widget.PopupMenu;

import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.google.android.material.button.MaterialButton;

import app.home.MenuItemHandler;
import app.binding.LoadBalanceItemBinding;

/** The share menu of a load-balance group row (kind 0 of ActionMenuClickListener before). */
public final class GroupShareMenuListener implements View.OnClickListener {
    public final LoadBalanceFragment fragment;
    public final LoadBalanceItemBinding binding;
    public final LoadBalanceGroup group;

    public GroupShareMenuListener(LoadBalanceFragment fragment, LoadBalanceItemBinding binding, LoadBalanceGroup group) {
        this.fragment = fragment;
        this.binding = binding;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        final LoadBalanceItemBinding loadBalanceItemBinding_1 = this.binding;
        final LoadBalanceGroup loadBalanceGroup_1 = this.group;
        final LoadBalanceFragment loadBalanceFragment_1 = this.fragment;
        final MaterialButton materialButton_1 = (MaterialButton) loadBalanceItemBinding_1.groupMenuButton;
        // requireContext throws when the fragment is no longer attached, so a click after detach
        // fails here.
        PopupMenu popupMenu_1 = new PopupMenu(loadBalanceFragment_1.requireContext(), materialButton_1);
        // The handler receives item ids 1 and 2, and the order arguments 0 and 1 keep copy link
        // above export.
        popupMenu_1.getMenu().add(0, 1, 0, R.string.action_copy_link);
        popupMenu_1.getMenu().add(0, 2, 1, R.string.action_export_file);
        popupMenu_1.setOnMenuItemClickListener(new MenuItemHandler(loadBalanceFragment_1, 1, loadBalanceGroup_1));
        popupMenu_1.show();
        return;
    }
}
