/*
 * Runs one of three deferred actions chosen by kind, with owner, value and extra cast to the types
 * that kind expects. Kind 0 starts a load-balance group for the home screen after a guide dialog.
 * Kind 1 clears a reference and shows the no-expiry hint in a text view. Any other kind tears down
 * one LAN gateway connection and updates its counters, and every branch returns Unit.
 */
package app.home;

import android.content.Intent;
import android.net.VpnService;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.service.TunnelForegroundService;

import app.ActivityContext;
import app.tunnel.LanGateway;
import app.tunnel.SocksHealthProbeTarget;
import app.tunnel.TunnelHelpers;
import app.tunnel.ui.LoadBalanceFragment;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import util.ServiceIntents;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;

public final class HomeActionCallback implements Function0 {
    public final int kind;
    public final Object owner;
    public final Object value;
    public final Object extra;

    public HomeActionCallback(Object owner, Object value, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object extra = this.extra;
        Object value = this.value;
        Object owner = this.owner;
        switch (kind) {
            case 0: {
                HomeFragment fragment = (HomeFragment) owner;
                ActivityContext activityContext = (ActivityContext) value;
                ConfigEntry selected = (ConfigEntry) extra;
                // A null binding means the home view is gone, so nothing is started.
                if (fragment.binding != null) {
                    LoadBalanceGroup group = ((LoadBalanceEntry) selected).group;
                    MainActivity host = (MainActivity) activityContext;
                    Intent intent = VpnService.prepare(host);
                    // VpnService.prepare returns null once VPN consent is already held; otherwise
                    // its intent must be launched, and the start waits for the permission result.
                    if (intent != null) {
                        // VPN permission is still needed; remember the group until it is granted.
                        host.pendingGroupId = group.getId();
                        host.vpnPermissionLauncher.launch(intent);
                    } else {
                        String id = group.getId();
                        SocksHealthProbeTarget[] probeTargets = TunnelForegroundService.PROBE_TARGETS;
                        TunnelHelpers.startServiceCompat(host, ServiceIntents.buildLoadBalanceStartIntent(host, id));
                    }
                    // Logs resume in both paths, including while the permission prompt is open.
                    fragment.resumeLogs();
                }
                return unit;
            }
            case 1: {
                Ref.ObjectRef ref = (Ref.ObjectRef) owner;
                TextView view = (TextView) value;
                Fragment fragment = (LoadBalanceFragment) extra;
                ref.element = null;
                view.setText(fragment.getString(R.string.config_no_expiry_hint));
                return unit;
            }
            default: {
                LanGateway gateway = (LanGateway) owner;
                Socket socket = (Socket) value;
                InetAddress address = (InetAddress) extra;
                // The socket leaves both tracking collections before it is closed.
                Collection collection = gateway.closeables;
                collection.remove(socket);
                gateway.activeConnections.remove(socket);
                // A failing close is captured as a failure value and discarded, so the counters
                // below are still updated.
                try {
                    socket.close();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                gateway.connectionCount.decrementAndGet();
                // The per-address count drops by one, and returning null from computeIfPresent
                // removes the entry: a count of 2 becomes 1, and a count of 1 disappears.
                gateway.connectionsPerAddress.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
                gateway.connectionSlots.release();
                gateway.publishStatus(true);
                return unit;
            }
        }
    }
}
