/*
 * On confirming the LAN-client dialog, it starts the pending client at once if VPN consent is
 * already granted. Otherwise it keeps the client and launches the system consent screen.
 */
package app.share;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;

/** Starts a LAN client after VPN consent (kind 2 of ActionDialogClickListener before). */
public final class LanClientConsentClickListener implements DialogInterface.OnClickListener {
    public final ShareTunnelFragment owner;
    public final PendingClient client;

    public LanClientConsentClickListener(ShareTunnelFragment owner, PendingClient client) {
        this.owner = owner;
        this.client = client;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShareTunnelFragment shareTunnelFragment = this.owner;
        PendingClient pendingClient = this.client;
        Intent prepare = VpnService.prepare(shareTunnelFragment.requireContext());
        // VpnService.prepare returns null when this app already holds VPN consent, so no system
        // prompt is needed.
        if (prepare == null) {
            shareTunnelFragment.startLanClient(pendingClient);
            return;
        } else {
            // The client is stored before launching, so the result callback knows which client to
            // start after consent.
            shareTunnelFragment.lanClientTarget = pendingClient;
            shareTunnelFragment.resultLauncher.launch(prepare);
            return;
        }
    }
}
