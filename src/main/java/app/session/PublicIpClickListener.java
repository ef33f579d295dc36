/*
 * Handles a click on the statistics screen's public-IP check. When the tunnel is connected and has
 * both a SOCKS host that is not blank and a port, it cancels any earlier check job, shows the
 * checking text, disables the check button and launches a new job with that host and port.
 * Otherwise it only shows the connect-first text. In both cases the text is stored on the fragment
 * as well as shown.
 */
package app.session;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;

import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel.ui.SuspendActionContinuation;
import app.tunnel.worker.TunnelStatsFragment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Kind 1 of ActionClickListener (the shrinker merged them): the statistics screen's public-IP
 * check.
 */
public final class PublicIpClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PublicIpClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        // The switch has only a default branch, so the same public-IP handling runs whatever kind
        // holds.
        switch (kind) {
            default:
                {
                    TunnelStatsFragment stats = (TunnelStatsFragment) target;
                    TunnelState state = stats.tunnelState;
                    String host = state.socksHost;
                    Integer port = state.socksPort;
                    // Example: the status is CONNECTED but the host is "  ". isBlank is then true,
                    // so the connect-first branch runs.
                    if (state.status == ConnectionState.CONNECTED && host != null
                            && !StringsKt.isBlank(host) && port != null) {
                        Job publicIpJob = stats.publicIpJob;
                        // Cancelling the previous job keeps at most one check running, tracked in
                        // publicIpJob.
                        if (publicIpJob != null) {
                            publicIpJob.cancel(null);
                        }
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_checking);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                        ((MaterialButton) stats.requireBinding().checkIpButton).setEnabled(false);
                        // The job runs in the view lifecycle scope, so it is cancelled when the
                        // fragment's view is destroyed.
                        stats.publicIpJob = BuildersKt.launch(
                                LifecycleOwnerKt.getLifecycleScope(stats.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                new SuspendActionContinuation(stats, host, port, null, 3));
                    } else {
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_connect_first);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                    }
                    return;
                }
        }
    }
}
