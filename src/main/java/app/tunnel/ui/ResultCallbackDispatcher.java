/*
 * Routes an activity result back to the fragment that asked for it. A storage-permission Boolean
 * either starts or drops a LoadBalanceFragment's pending export, and any other kind treats the
 * result as the VPN-consent ActivityResult for a ShareTunnelFragment's pending LAN client.
 */
package app.tunnel.ui;

import app.AppServices;
import com.braroro.app.R;
import app.share.PendingClient;
import app.share.ShareTunnelFragment;

/**
 * The kind picks which callback body runs, and the target is cast to the type that kind expects.
 * Kind 0 expects a LoadBalanceFragment and every other kind expects a ShareTunnelFragment, so a
 * mismatched pair fails with ClassCastException.
 */
public final class ResultCallbackDispatcher implements androidx.activity.result.ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult; only 0 is special, so any other value, negative ones
     * included, takes the VPN path.
     */
    public final int kind;
    /**
     * Fragment that owns the pending request; it is read and cleared on every result.
     */
    public final Object target;

    public ResultCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object granted) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Storage permission result for a pending config export.
                LoadBalanceFragment configDialogFragment = (LoadBalanceFragment) obj;
                Boolean booleanValue = (Boolean) granted;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanValue, "granted");
                // The pending export is taken and cleared before the grant is checked, so a denial
                // or a missing binding discards it and a later grant cannot replay it.
                PendingFileExport pendingExport = configDialogFragment.pendingExport;
                configDialogFragment.pendingExport = null;
                if (!booleanValue) {
                    String string = configDialogFragment.getString(R.string.config_toast_storage_permission);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    configDialogFragment.showToast(string);
                    return;
                } else if (pendingExport == null || configDialogFragment.binding == null) {
                    return;
                } else {
                    configDialogFragment.startExport(pendingExport);
                    return;
                }
            default:
                // VPN permission result for a pending LAN client start.
                ShareTunnelFragment shareTunnelFragment = (ShareTunnelFragment) obj;
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) granted;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "result");
                // Cleared at once, as in kind 0, so each consent result is consumed exactly once.
                PendingClient pendingClient = shareTunnelFragment.lanClientTarget;
                shareTunnelFragment.lanClientTarget = null;
                // -1 is Activity.RESULT_OK; an OK result with no pending client still falls
                // through to the denial warning and toast.
                if (result.getResultCode() == -1 && pendingClient != null) {
                    shareTunnelFragment.startLanClient(pendingClient);
                    return;
                }
                AppServices.getLogManager().logWarning("VPN permission was not granted.");
                String string2 = shareTunnelFragment.getString(R.string.main_vpn_permission_denied);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                shareTunnelFragment.showToast(string2);
                return;
        }
    }
}
