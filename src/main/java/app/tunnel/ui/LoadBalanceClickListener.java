/*
 * Handles the start/stop button of a load-balance group. If the service was running when the
 * listener was created, the click sends a disconnect intent. Otherwise it checks that both of the
 * group's configs are still among the fragment's saved profiles. It then either shows a toast, or
 * shows the start guide dialog with a task that starts the group.
 */
package app.tunnel.ui;

import android.content.Context;
import android.view.View;

import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.service.TunnelForegroundService;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;

import java.util.Iterator;
import java.util.List;

import guide.GuideDialogs;
import kotlin.jvm.internal.Intrinsics;
import util.ServiceIntents;

public final class LoadBalanceClickListener implements View.OnClickListener {
    public final LoadBalanceFragment fragment;
    public final LoadBalanceGroup group;
    /**
     * Captured when the listener is created, so a click acts on the running state as it was then,
     * not on a fresh check.
     */
    public final boolean serviceRunning;

    public LoadBalanceClickListener(LoadBalanceFragment fragment, LoadBalanceGroup group, boolean serviceRunning) {
        this.fragment = fragment;
        this.group = group;
        this.serviceRunning = serviceRunning;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean running = serviceRunning;
        LoadBalanceFragment loadBalanceFragment = fragment;
        if (running) {
            Context requireContext = loadBalanceFragment.requireContext();
            SocksHealthProbeTarget[] targetArr = TunnelForegroundService.PROBE_TARGETS;
            // The disconnect intent is built from the fragment's context and delivered through
            // startServiceCompat.
            TunnelHelpers.startServiceCompat(requireContext, ServiceIntents.buildDisconnectIntent(loadBalanceFragment.requireContext()));
        } else {
            // Both legs of the group must still exist among the saved profiles.
            boolean profileMissing = true;
            // Stays true unless both searches succeed, so an empty profile list leads straight to
            // the toast.
            List<TunnelConfig> list = loadBalanceFragment.profiles;
            Object match = null;
            if (list == null || !list.isEmpty()) {
                Iterator<TunnelConfig> it = list.iterator();
                while (true) {
                    // Linear scan for the first profile whose id equals the group's primary id;
                    // match stays null if none does.
                    if (it.hasNext()) {
                        Object next = it.next();
                        if (Intrinsics.areEqual(((TunnelConfig) next).getId(), group.getPrimaryConfigId())) {
                            match = next;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (match != null) {
                    List<TunnelConfig> list2 = loadBalanceFragment.profiles;
                    if (list2 == null || !list2.isEmpty()) {
                        Iterator<TunnelConfig> it2 = list2.iterator();
                        while (true) {
                            // The secondary scan reuses match and resets it to null when the list
                            // ends without a hit, so a found primary cannot count as the
                            // secondary. Example: profiles A and B with a group pointing to A and
                            // C give a primary match of A, then null, then the toast.
                            if (it2.hasNext()) {
                                Object next2 = it2.next();
                                if (Intrinsics.areEqual(((TunnelConfig) next2).getId(), group.getSecondaryConfigId())) {
                                    match = next2;
                                    break;
                                }
                            } else {
                                match = null;
                                break;
                            }
                        }
                        if (match != null) {
                            profileMissing = false;
                        }
                    }
                }
            }
            if (profileMissing) {
                String message = loadBalanceFragment.getString(R.string.load_balance_profile_was_deleted);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                loadBalanceFragment.showToast(message);
            } else {
                // startAction starts the group. Instead of running it here, it is wrapped in a
                // kind 0 TunnelActionTask and handed to GuideDialogs.show with the start guide
                // text.
                TunnelActionTask startAction = new TunnelActionTask(group, loadBalanceFragment);
                GuideDialogs.show(loadBalanceFragment.requireContext(), R.string.lb_guide_start, new TunnelActionTask(loadBalanceFragment, 0, startAction));
            }
        }
    }
}
