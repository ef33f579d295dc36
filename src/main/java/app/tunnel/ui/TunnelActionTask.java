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
import com.braroro.app.session.DialogClickListener;
import app.tunnel.ConnectionState;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelState;
import com.braroro.app.ui.config.ConfigFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import w4.r0_2;

import x4.t_2;

public final class TunnelActionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public TunnelActionTask(LoadBalanceGroup group, LoadBalanceFragment fragment) {
        this.kind = 1;
        this.primary = group;
        this.secondary = fragment;
    }

    @Override
    public final Object a() {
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
                    if (fragment.binding != null) {
                        if (fragment.tunnelState.isActive()) {
                            Context context = fragment.requireContext();
                            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
                            builder.setTitle(R.string.load_balance_replace_active_title);
                            builder.setMessage(R.string.load_balance_replace_active_message);
                            builder.setPositiveButton(R.string.action_continue, new DialogClickListener(1, task));
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        } else {
                            task.a();
                        }
                    }
                    return unit;
            }
            case 1: {
                    LoadBalanceGroup group = (LoadBalanceGroup) primaryValue;
                    androidx.fragment.app.Fragment host = (LoadBalanceFragment) secondaryValue;
                    AppServices.getUiStateStore().selectLoadBalanceGroup(group.getId());
                    androidx.fragment.app.FragmentActivity fragmentHost = host.getActivity();
                    ActivityContext ctx;
                    if (fragmentHost instanceof ActivityContext) {
                        ctx = (ActivityContext) fragmentHost;
                    } else {
                        ctx = null;
                    }
                    if (ctx != null) {
                        MainActivity activity = (MainActivity) ctx;
                        activity.returnToHome();
                        Intent intent = VpnService.prepare(activity);
                        if (intent != null) {
                            // VPN permission is still missing; remember the group until it is granted
                            activity.pendingLoadBalanceGroupId = group.getId();
                            activity.vpnPermissionLauncher.a(intent);
                        } else {
                            String id = group.getId();
                            SocksHealthProbeTarget[] targets = TunnelForegroundService.PROBE_TARGETS;
                            TunnelHelpers.startServiceCompat(activity, util.ServiceIntents.buildLoadBalanceStartIntent(activity, id));
                        }
                    } else {
                        unit = null;
                    }
                    return unit;
            }
            case 2: {
                    w4.v_2 enumHolder = (w4.v_2) secondaryValue;
                    String name = (String) primaryValue;
                    r0_2 descriptor = enumHolder.b;
                    if (descriptor == null) {
                        Enum[] enumValues = enumHolder.a;
                        int length = enumValues.length;
                        descriptor = new w4.u_2(name, length);
                        for (Enum e : enumValues) {
                            descriptor.l(e.name(), false);
                        }
                    }
                    return descriptor;
            }
            case 3: {
                    // Collects the alternative names of each element and rejects duplicates
                    u4.e_2 desc = (u4.e_2) secondaryValue;
                    x4.c_2 codec = (x4.c_2) primaryValue;
                    Map map = new LinkedHashMap();
                    x4.j configuration = codec.a;
                    y4.l_2.k(desc, codec);
                    int count = desc.d();
                    for (int i = 0; i < count; i++) {
                        Iterable annotations = desc.i(i);
                        ArrayList list = new ArrayList();
                        for (Object annotation : annotations) {
                            if (annotation instanceof t_2) {
                                list.add(annotation);
                            }
                        }
                        t_2 jsonName = (t_2) (list.size() == 1 ? list.get(0) : null);
                        if (jsonName != null) {
                            String[] names = jsonName.names();
                            if (names != null) {
                                for (String name : names) {
                                    String kindLabel;
                                    if (kotlin.jvm.internal.Intrinsics.areEqual(desc.c(), u4.g_2.f)) {
                                        kindLabel = "enum value";
                                    } else {
                                        kindLabel = "property";
                                    }
                                    if (map.containsKey(name)) {
                                        String message = "The suggested name '"+name+"' for "+kindLabel+" "+desc.e(i)+" is already one of the names for "+kindLabel+" "+desc.e(((Number) l3.t_2.U(map, name)).intValue())+" in "+desc;
                                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
                                        throw new s4.d_2(message);
                                    }
                                    map.put(name, i);
                                }
                            }
                        }
                    }
                    return map.isEmpty() ? l3.q_2.b : map;
            }
            default: {
                    ConfigFragment fragment = (ConfigFragment) secondaryValue;
                    TunnelConfig config = (TunnelConfig) primaryValue;
                    ConnectionState phase = ((TunnelState) AppServices.getTunnelManager().g.b.g()).status;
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
                        if (activityContext != null) {
                            MainActivity activity = (MainActivity) activityContext;
                            activity.returnToHome();
                            Intent intent = VpnService.prepare(activity);
                            if (intent != null) {
                                // VPN permission is still missing; remember the config until it is granted
                                activity.pendingConfigId = config.getId();
                                activity.vpnPermissionLauncher.a(intent);
                            } else {
                                SocksHealthProbeTarget[] targets = TunnelForegroundService.PROBE_TARGETS;
                                TunnelHelpers.startServiceCompat(activity, util.ServiceIntents.buildStartIntent(activity, config.getId()));
                            }
                        }
                    }
                    return unit;
            }
        }
    }

    public TunnelActionTask(Object secondary, int kind, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }
}
