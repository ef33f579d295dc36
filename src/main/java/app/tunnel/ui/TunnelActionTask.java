/*
 * Runs deferred actions that start a tunnel from the config and load-balance screens, with the
 * kind code choosing the action. Kind 1 selects a load-balance group and starts it. Kind 0 puts
 * another task behind a confirm dialog while a tunnel is active. Any other kind selects one config
 * and starts it, but only when the tunnel is disconnected or failed. Both start paths follow one
 * order: record the selection in the UI state store, return the activity to home, then either ask
 * for VPN permission or start the foreground service.
 */
package app.tunnel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.ActivityContext;
import app.AppServices;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;
import app.session.ConfigDialogClickListener;
import app.tunnel.ConnectionState;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelState;
import app.ui.config.ConfigFragment;
import util.ServiceIntents;



/**
 * primary and secondary are untyped, and each kind casts them differently.
 */
public final class TunnelActionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * A group paired with its fragment always means kind 1.
     */
    public TunnelActionTask(LoadBalanceGroup group, LoadBalanceFragment fragment) {
        this.kind = 1;
        this.primary = group;
        this.secondary = fragment;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        ActivityContext activityContext = null;
        Object primaryValue = this.primary;
        Object secondaryValue = this.secondary;
        switch (kind) {
            case 0: {
                    // Asks for confirmation before replacing an active tunnel
                    LoadBalanceFragment fragment = (LoadBalanceFragment) secondaryValue;
                    TunnelActionTask task = (TunnelActionTask) primaryValue;
                    // With binding null, nothing happens: neither the dialog is shown nor the
                    // wrapped task run.
                    if (fragment.binding != null) {
                        if (fragment.tunnelState.isActive()) {
                            Context context = fragment.requireContext();
                            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
                            builder.setTitle(R.string.load_balance_replace_active_title);
                            builder.setMessage(R.string.load_balance_replace_active_message);
                            // Continue passes the wrapped task to ConfigDialogClickListener with
                            // code 1. Cancel has no listener and only closes the dialog.
                            builder.setPositiveButton(R.string.action_continue, new ConfigDialogClickListener(1, task));
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        } else {
                            // When no tunnel is active, the wrapped task runs at once and its
                            // return value is discarded.
                            task.invoke();
                        }
                    }
                    return unit;
            }
            case 1: {
                    LoadBalanceGroup group = (LoadBalanceGroup) primaryValue;
                    LoadBalanceFragment host = (LoadBalanceFragment) secondaryValue;
                    // The group is selected before the activity check, so it stays selected even
                    // when nothing gets started.
                    AppServices.getUiStateStore().selectGroup(group.getId());
                    androidx.fragment.app.FragmentActivity fragmentHost = host.getActivity();
                    ActivityContext ctx;
                    // A host activity that is not an ActivityContext, or no activity at all, skips
                    // the start and makes invoke return null instead of Unit.
                    if (fragmentHost instanceof ActivityContext) {
                        ctx = (ActivityContext) fragmentHost;
                    } else {
                        ctx = null;
                    }
                    if (ctx != null) {
                        MainActivity activity = (MainActivity) ctx;
                        activity.returnToHome();
                        // VpnService.prepare returns null when VPN permission is already granted,
                        // which lets the service start right away. A non-null intent has to be
                        // launched first.
                        Intent intent = VpnService.prepare(activity);
                        if (intent != null) {
                            // VPN permission is still missing; remember the group until it is granted
                            activity.pendingGroupId = group.getId();
                            activity.vpnPermissionLauncher.launch(intent);
                        } else {
                            String id = group.getId();
                            SocksHealthProbeTarget[] targets = TunnelForegroundService.PROBE_TARGETS;
                            // The start intent carries only the group id.
                            TunnelHelpers.startServiceCompat(activity, ServiceIntents.buildLoadBalanceStartIntent(activity, id));
                        }
                    } else {
                        unit = null;
                    }
                    return unit;
            }
            default: {
                    ConfigFragment fragment = (ConfigFragment) secondaryValue;
                    TunnelConfig config = (TunnelConfig) primaryValue;
                    // Reads the current tunnel status. Only DISCONNECTED and FAILED allow a
                    // switch; any other state shows a toast and changes nothing, not even the
                    // selection.
                    ConnectionState phase = ((TunnelState) AppServices.getTunnelManager().getState().getValue()).status;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(phase, "status");
                    if (phase != ConnectionState.DISCONNECTED && phase != ConnectionState.FAILED) {
                        String message = fragment.getString(R.string.home_disconnect_before_switch);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        fragment.showToast(message);
                    } else {
                        AppServices.getUiStateStore().selectConfig(config.getId());
                        androidx.fragment.app.FragmentActivity host = fragment.getActivity();
                        if (host instanceof ActivityContext) {
                            activityContext = (ActivityContext) host;
                        }
                        // Without an ActivityContext host, the config stays selected but nothing
                        // starts. This branch still returns Unit, unlike kind 1.
                        if (activityContext != null) {
                            MainActivity activity = (MainActivity) activityContext;
                            activity.returnToHome();
                            Intent intent = VpnService.prepare(activity);
                            if (intent != null) {
                                // VPN permission is still missing; remember the config until it is granted
                                activity.pendingConfigId = config.getId();
                                activity.vpnPermissionLauncher.launch(intent);
                            } else {
                                SocksHealthProbeTarget[] targets = TunnelForegroundService.PROBE_TARGETS;
                                // The start intent carries only the config id.
                                TunnelHelpers.startServiceCompat(activity, ServiceIntents.buildStartIntent(activity, config.getId()));
                            }
                        }
                    }
                    return unit;
            }
        }
    }

    /**
     * General constructor; note the argument order secondary, kind, primary. For kind 0, primary
     * is the wrapped task and secondary the LoadBalanceFragment. For other kinds apart from 1,
     * primary is a TunnelConfig and secondary a ConfigFragment.
     */
    public TunnelActionTask(Object secondary, int kind, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }
}
