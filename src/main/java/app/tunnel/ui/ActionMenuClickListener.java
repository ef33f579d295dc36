package app.tunnel.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;
import app.home.MenuItemHandler;
import app.settings.SettingsFragment;
import com.braroro.app.ssh.SshOptionsBinding;
import app.ui.binding.ResultUtils;
import app.ui.config.ConfigFragment;

import java.util.ArrayList;
import java.util.List;

import databinding.LoadBalanceItemBinding;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One listener class serves four unrelated clicks, selected by kind. host, binding and extra are
 * cast differently per kind, so constructor arguments that do not fit the kind fail with
 * ClassCastException on click.
 */
public final class ActionMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object binding;
    public final Object extra;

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
            // Kind 0 shows the share menu for a load-balance group, anchored on its share button.
            case 0:
                final LoadBalanceItemBinding loadBalanceItemBinding_1 = (LoadBalanceItemBinding) binding;
                final LoadBalanceGroup loadBalanceGroup_1 = (LoadBalanceGroup) extra;
                final LoadBalanceFragment loadBalanceFragment_1 = (LoadBalanceFragment) host;
                final MaterialButton materialButton_1 = (MaterialButton) loadBalanceItemBinding_1.shareButton;
                PopupMenu popupMenu_1 = new PopupMenu(loadBalanceFragment_1.requireContext(), materialButton_1);
                // Item ids 1 and 2 are what MenuItemHandler mode 1 dispatches on, so they must
                // stay in step with it.
                popupMenu_1.getMenu().add(0, 1, 0, R.string.action_copy_link);
                popupMenu_1.getMenu().add(0, 2, 1, R.string.action_export_file);
                popupMenu_1.setOnMenuItemClickListener(new MenuItemHandler(loadBalanceFragment_1, 1, loadBalanceGroup_1));
                popupMenu_1.show();
                return;
            // Kind 1 adds a ping target typed into the settings dialog. On any rejection the
            // dialog stays open with an error on the field.
            case 1:
                new app.settings.AddTargetClickListener((TextInputEditText) host, (SettingsFragment) binding, (androidx.appcompat.app.AlertDialog) extra).onClick(view);
                return;
            // Kind 2 reports the checkbox state to the callback before dismissing the dialog.
            case 2:
                Function1 callback = (Function1) host;
                SshOptionsBinding sshOptionsBinding = (SshOptionsBinding) binding;
                AlertDialog alertDialog = (AlertDialog) extra;
                ((Function1) callback).invoke(((MaterialCheckBox) sshOptionsBinding.checkBox).isChecked());
                alertDialog.dismiss();
                return;
            // Every other kind shows the per-config menu for a tunnel profile.
            default:
                ConfigFragment configFragment_1 = (ConfigFragment) host;
                ImageButton imageButton_1 = (ImageButton) binding;
                TunnelConfig tunnelConfig_1 = (TunnelConfig) extra;
                boolean isEditable_1 = ConfigFragment.isEditable(tunnelConfig_1);
                PopupMenu popupMenu_2 = new PopupMenu(configFragment_1.requireContext(), imageButton_1);
                popupMenu_2.getMenu().add(0, 1, 0, R.string.action_edit);
                // Copy link and export are offered only for editable configs. Ids 4 and 5 stay
                // fixed whether or not ids 2 and 3 are present, so MenuItemHandler mode 2 can
                // dispatch by id alone.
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

    /**
     * Always builds a kind 2 listener.
     */
    public ActionMenuClickListener(Function1 callback, SshOptionsBinding sshOptionsBinding, AlertDialog alertDialog) {
        this.kind = 2;
        this.host = callback;
        this.binding = sshOptionsBinding;
        this.extra = alertDialog;
    }
}
