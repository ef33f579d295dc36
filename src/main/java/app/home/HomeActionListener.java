/*
 * Handles clicks on the home screen, with action selecting the behaviour for one HomeFragment. The
 * actions toggle the note for the selected config, pick a config from a popup, start or stop the
 * tunnel, send a reconnect request, open network settings, or open one of three fixed addresses
 * through openLink. Tunnel work goes to the foreground service as intents through
 * TunnelHelpers.startServiceCompat, and a start first asks VpnService for consent. Popup choices
 * are handled by MenuItemHandler kind 0, and load-balance starts continue in HomeActionCallback
 * kind 0.
 */
package app.home;

import android.content.Intent;
import android.net.VpnService;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;

import guide.GuideDialogs;
import app.ActivityContext;
import app.AppServices;
import kotlin.text.Regex;
import app.tunnel.ConnectionState;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelState;
import app.ui.binding2.PreferencesBinding;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import util.ServiceIntents;

import java.util.ArrayList;
import java.util.Set;

public final class HomeActionListener implements View.OnClickListener {
    public final int action;
    public final HomeFragment homeScreen;

    public HomeActionListener(HomeFragment homeScreen, int action) {
        this.action = action;
        this.homeScreen = homeScreen;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.action;
        ActivityContext mainActivity = null;
        HomeFragment fragment = this.homeScreen;
        switch (kind) {
            case 0: {
                String id = fragment.selectedConfigId;
                Set<String> set = fragment.hiddenConfigIds;
                // Without a selected config there is no note to toggle.
                if (id != null) {
                    boolean expanded = fragment.noteVisible;
                    fragment.noteVisible = !expanded;
                    // Showing the note removes the id from hiddenConfigIds and hiding adds it, so
                    // the set records the configs whose note is hidden.
                    if (!expanded) {
                        set.remove(id);
                    } else {
                        set.add(id);
                    }
                    fragment.updateNote();
                    return;
                }
                return;
            }
            case 1: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                ArrayList configs = fragment.getItems();
                // An empty config list shows nothing.
                if (!configs.isEmpty()) {
                    // Switching is allowed only while disconnected or after a failed attempt; any
                    // other status shows a toast asking to disconnect first.
                    if (fragment.status.status == ConnectionState.DISCONNECTED || fragment.status.status == ConnectionState.FAILED) {
                        final PopupMenu menu = new PopupMenu(fragment.requireContext(), fragment.getBinding().startButton);
                        // Each menu item id equals its list index, so MenuItemHandler can find the
                        // entry by position in the same list it is given.
                        int index = 0;
                        for (Object element : configs) {
                            // The index check throws if the counter overflows an int.
                            if (index < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            ConfigEntry entry = (ConfigEntry) element;
                            MenuItem item = menu.getMenu().add(0, index, index, entry.getLabel());
                            item.setCheckable(true);
                            // Only the item whose id matches selectedId is shown checked.
                            item.setChecked(Intrinsics.areEqual(entry.getId(), fragment.selectedId));
                            index++;
                        }
                        menu.setOnMenuItemClickListener(new MenuItemHandler(configs, 0, fragment));
                        menu.show();
                        return;
                    }
                    FragmentActivity activity = fragment.getActivity();
                    // The toast needs an ActivityContext host; without one the click does nothing.
                    if (activity instanceof ActivityContext) {
                        mainActivity = (ActivityContext) activity;
                    } else {
                        mainActivity = null;
                    }
                    if (mainActivity != null) {
                        String message = fragment.getString(R.string.home_disconnect_before_switch);
                        Toast.makeText((MainActivity) mainActivity, message, 0).show();
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof ActivityContext) {
                    mainActivity = (ActivityContext) activity;
                }
                if (mainActivity != null) {
                    TunnelState state = (TunnelState) AppServices.getTunnelManager().getState().getValue();
                    // A click while disconnecting is ignored.
                    if (state.status == ConnectionState.DISCONNECTING) {
                        return;
                    }
                    // While the tunnel is active this button stops it: the disconnect intent is
                    // sent and scrolling back to the top is posted onto the content view's queue.
                    if (state.isActive()) {
                        MainActivity host = (MainActivity) mainActivity;
                        SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                        TunnelHelpers.startServiceCompat(host, ServiceIntents.buildDisconnectIntent(host));
                        PreferencesBinding binding = fragment.binding;
                        if (binding != null) {
                            ((NestedScrollView) binding.contentGroup).post(new HomeScrollRunnable(fragment, 0));
                            return;
                        }
                        return;
                    }
                    ConfigEntry selected = fragment.findSelectedItem();
                    // With nothing selected, only a toast is shown.
                    if (selected == null) {
                        String message = fragment.getString(R.string.home_need_config_first);
                        Toast.makeText((MainActivity) mainActivity, message, 0).show();
                    } else if (selected instanceof SingleConfigEntry) {
                        TunnelConfig config = ((SingleConfigEntry) selected).config;
                        MainActivity host = (MainActivity) mainActivity;
                        Intent intent = VpnService.prepare(host);
                        // A non-null intent means consent is missing, so the start is left to the
                        // permission result instead of being sent here.
                        if (intent != null) {
                            // VPN permission is still needed; remember the config until it is granted.
                            host.pendingConfigId = config.getId();
                            host.vpnPermissionLauncher.launch(intent);
                        } else {
                            SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                            TunnelHelpers.startServiceCompat(host, ServiceIntents.buildStartIntent(host, config.getId()));
                        }
                        fragment.resumeLogs();
                    } else {
                        // Entries are expected to be SingleConfigEntry or LoadBalanceEntry; any
                        // other subtype throws.
                        if (!(selected instanceof LoadBalanceEntry)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        // Load-balance groups show a guide dialog first; HomeActionCallback kind 0
                        // then does the consent check and start with the same activity and entry.
                        GuideDialogs.show(fragment.requireContext(), R.string.lb_guide_start, new HomeActionCallback(fragment, mainActivity, selected, 0));
                    }
                }
                return;
            }
            case 3: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof ActivityContext) {
                    mainActivity = (ActivityContext) activity;
                }
                if (mainActivity != null) {
                    MainActivity host = (MainActivity) mainActivity;
                    SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                    // Reconnect is sent as a custom action to the same foreground service, with no
                    // config id.
                    Intent intent = new Intent(host, TunnelForegroundService.class)
                            .setAction("com.braroro.app.action.RECONNECT");
                    TunnelHelpers.startServiceCompat(host, intent);
                    return;
                }
                return;
            }
            case 4: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                Object result;
                try {
                    // startActivity throws when no activity handles the intent; the failure is
                    // caught as a Result.Failure value instead of crashing.
                    fragment.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // Fall back to the general settings screen.
                if (result instanceof Result.Failure) {
                    try {
                        // Errors from the fallback are swallowed too, so this click never throws.
                        fragment.startActivity(new Intent("android.settings.SETTINGS"));
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                    return;
                }
                return;
            }
            case 5: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                // The last three actions each open a fixed address through the fragment's
                // openLink.
                fragment.openLink("https://t.me/example_channel");
                return;
            }
            case 6: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                fragment.openLink("https://t.me/example_group");
                return;
            }
            default: {
                Regex scopeHolder = HomeFragment.HTML_TAG_REGEX;
                fragment.openLink("https://www.vendor.example");
                return;
            }
        }
    }
}
