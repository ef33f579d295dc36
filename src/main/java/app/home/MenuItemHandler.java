/*
 * Popup menu listener whose kind picks the menu it serves, with payload and target cast to what
 * that kind needs. Kind 0 selects a config on the home screen by list position, and kind 1 handles
 * the export menu for a load-balance group. Any other kind handles ConfigFragment's per-config
 * menu: edit, two exports, an action launched as a coroutine, and delete. Only kind 0 can report a
 * click as unhandled.
 */
package app.home;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.lifecycle.LifecycleOwnerKt;

import com.braroro.app.R;
import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;

import app.AppServices;
import kotlin.text.Regex;
import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel.ui.ActionDialogClickListener;
import app.tunnel.ui.LoadBalanceFragment;
import app.tunnel.ui.SuspendActionContinuation;
import app.ui.config.ConfigExporter;
import app.ui.config.ConfigFragment;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.NoWhenBranchMatchedException;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public final class MenuItemHandler implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final Object payload;
    public final Object target;

    public MenuItemHandler(Object payload, int kind, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int kind = this.kind;
        boolean handled = false;
        Object target = this.target;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                ArrayList arrayList = (ArrayList) payload;
                HomeFragment homeFragment = (HomeFragment) target;
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                // Item ids are the list indexes set by HomeActionListener; getOrNull gives null
                // for an id outside the list, and the click is then reported unhandled.
                ConfigEntry item = (ConfigEntry) CollectionsKt.getOrNull(arrayList, menuItem.getItemId());
                if (item != null) {
                    // After the selection, the start button shows the entry's label and the
                    // current status is re-rendered for the new choice.
                    homeFragment.selectEntry(item);
                    homeFragment.getBinding().startButton.setText(item.getLabel());
                    homeFragment.renderStatus(homeFragment.status);
                    handled = true;
                }
                return handled;
            case 1:
                LoadBalanceFragment fragment = (LoadBalanceFragment) payload;
                LoadBalanceGroup group = (LoadBalanceGroup) target;
                int itemId = menuItem.getItemId();
                // Id 1 opens the export dialog with true and id 2 with false; other ids do nothing
                // but are still reported handled.
                if (itemId != 1) {
                    if (itemId == 2) {
                        fragment.showExportDialog(group, false);
                    }
                } else {
                    fragment.showExportDialog(group, true);
                }
                return true;
            default:
                ConfigFragment configFragment = (ConfigFragment) payload;
                TunnelConfig tunnelConfig = (TunnelConfig) target;
                int itemId2 = menuItem.getItemId();
                // Ids 1 to 5 map to edit, export as link, export as file, a coroutine action and
                // delete; any other id is ignored.
                if (itemId2 != 1) {
                    if (itemId2 != 2) {
                        if (itemId2 != 3) {
                            if (itemId2 != 4) {
                                if (itemId2 == 5) {
                                    // Deleting the config the tunnel is connected to is refused
                                    // with a toast; otherwise a confirmation dialog runs
                                    // ActionDialogClickListener kind 6 from its positive button.
                                    if (ConfigFragment.isConnectedTo(tunnelConfig.getId())) {
                                        String message = configFragment.getString(R.string.config_toast_disconnect_before_delete);
                                        configFragment.showToast(message);
                                    } else {
                                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(configFragment.requireContext());
                                        dialog.setTitle(R.string.config_delete_config_title);
                                        String message = configFragment.getString(R.string.config_delete_confirm_format, tunnelConfig.getName());
                                        dialog.setMessage(message);
                                        dialog.setPositiveButton(R.string.action_delete, new ActionDialogClickListener(configFragment, 6, tunnelConfig));
                                        // A null listener makes cancel just dismiss the dialog.
                                        dialog.setNegativeButton(android.R.string.cancel, null);
                                        dialog.show();
                                    }
                                }
                            } else {
                                // The coroutine runs in the view lifecycle scope, so it is
                                // cancelled when the fragment's view is destroyed.
                                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(configFragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SuspendActionContinuation(tunnelConfig, configFragment, null, 16));
                            }
                        } else {
                            String message = configFragment.getString(R.string.config_export_file_title);
                            // Both exports go through showLockDialog with a ConfigExporter, kind 1
                            // for a file and kind 0 for a link.
                            configFragment.showLockDialog(message, tunnelConfig, new ConfigExporter(configFragment, tunnelConfig, 1));
                        }
                    } else {
                        String message = configFragment.getString(R.string.config_export_link_title);
                        configFragment.showLockDialog(message, tunnelConfig, new ConfigExporter(configFragment, tunnelConfig, 0));
                    }
                } else {
                    TunnelState state = (TunnelState) AppServices.getTunnelManager().getState().getValue();
                    // Editing is blocked while any tunnel is active or disconnecting, not only one
                    // using this config.
                    if (state.isActive() || state.status == ConnectionState.DISCONNECTING) {
                        String message = configFragment.getString(R.string.config_toast_disconnect_before_edit);
                        configFragment.showToast(message);
                    } else {
                        ConfigType type = tunnelConfig.getType();
                        // SSH configs open showSshEditor, while VMESS, VLESS and TROJAN share
                        // showXrayEditor; any other type throws NoWhenBranchMatchedException.
                        if (type == ConfigType.SSH) {
                            configFragment.showSshEditor(tunnelConfig);
                        } else if (type == ConfigType.VMESS || type == ConfigType.VLESS || type == ConfigType.TROJAN) {
                            configFragment.showXrayEditor(tunnelConfig);
                            return true;
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                    }
                }
                return true;
        }
    }
}
