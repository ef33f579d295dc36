package app.tunnel.ui;

import android.content.Context;
import android.view.View;

import com.braroro.app.R;
import com.braroro.app.service.TunnelForegroundService;

import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;

/**
 * Kind 0 starts the tunnel service. Kind 1 shows the create guide, and its callback opens the
 * group editor only while the fragment's binding is set.
 * (Kind 0 starts it with the disconnect intent, so the service stops the running tunnel.)
 */
public final class MainActionClickListener implements View.OnClickListener {
    public final int kind;
    public final LoadBalanceFragment owner;

    public MainActionClickListener(LoadBalanceFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LoadBalanceFragment fragment = this.owner;
                Context context = fragment.requireContext();
                // reading the static loads the service class before it is started
                SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                TunnelHelpers.startServiceCompat(context, util.ServiceIntents.buildDisconnectIntent(fragment.requireContext()));
                return;
            case 1:
                guide.GuideDialogs.show(this.owner.requireContext(), R.string.lb_guide_create, new ExpiryCallback(this.owner, 1));
                return;
            default:
                guide.GuideDialogs.show(this.owner.requireContext(), R.string.lb_guide_overview, () -> kotlin.Unit.INSTANCE);
                return;
        }
    }
}
