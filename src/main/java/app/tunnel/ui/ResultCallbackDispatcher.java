package app.tunnel.ui;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import app.AppServices;
import com.braroro.app.R;
import app.ui.anim.r0_2;
import app.share.PendingClient;
import app.share.ShareTunnelFragment;

/**
 * The kind picks which callback body runs, and the target is cast to the type that kind expects.
 * Kind 0 expects a ConfigDialogFragment and every other kind expects a ShareTunnelFragment, so a
 * mismatched pair fails with ClassCastException.
 */
public final class ResultCallbackDispatcher implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final Object target;

    public ResultCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void a(Object granted) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Storage permission result for a pending config export.
                ConfigDialogFragment configDialogFragment = (ConfigDialogFragment) obj;
                Boolean booleanValue = (Boolean) granted;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanValue, "granted");
                PendingFileExport pendingExport = configDialogFragment.pendingExport;
                // The pending export is cleared before the grant is checked. A denial or a missing
                // binding therefore drops the export instead of leaving it for a later result.
                configDialogFragment.pendingExport = null;
                if (!booleanValue) {
                    String string = configDialogFragment.getString(R.string.config_toast_storage_permission);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    configDialogFragment.showToast(string);
                    return;
                } else if (pendingExport == null || configDialogFragment.binding == null) {
                    return;
                } else {
                    configDialogFragment.savePendingFile(pendingExport);
                    return;
                }
            default:
                // VPN permission result for a pending LAN client start.
                ShareTunnelFragment shareTunnelFragment = (ShareTunnelFragment) obj;
                d.b_2 result = (d.b_2) granted;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "result");
                PendingClient pendingClient = shareTunnelFragment.lanClientTarget;
                // The pending client is taken before the result is checked, so it is used at most
                // once whatever the outcome.
                shareTunnelFragment.lanClientTarget = null;
                // The client starts only when b is -1 and a client was pending. Every other
                // outcome logs a warning and shows the denial toast.
                if (result.b == -1 && pendingClient != null) {
                    shareTunnelFragment.startLanClient(pendingClient);
                    return;
                }
                AppServices.getLogManager().warn("VPN permission was not granted.");
                String string2 = shareTunnelFragment.getString(R.string.main_vpn_permission_denied);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                shareTunnelFragment.showToast(string2);
                return;
        }
    }

    /**
     * The flag value 2 is set on both API paths before the content is handed to r0_2.h. Success is
     * reported only when that call returns null.
     */
    public boolean commitContent(androidx.lifecycle.a0_2 absAccessibility, int inputStream2, Bundle inputStream) {
        Bundle bundle = inputStream;
        n.x_2 inputConnectionTarget = (n.x_2) this.target;
        int i = Build.VERSION.SDK_INT;
        // On API 25 and above, with bit 1 of the flags set, d() runs first. If it throws, the
        // content is refused with false.
        if (i >= 25 && (inputStream2 & 1) != 0) {
            try {
                ((j0.f_2) absAccessibility.h).d();
            } catch (Exception unused) {
                return false;
            }
            Parcelable linkUri = (Parcelable) ((j0.f_2) absAccessibility.h).b();
            // The caller's bundle is copied rather than modified before the content info is added
            // under the androidx key.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", linkUri);
        }
        j0.f_2 inputContentInfo = (j0.f_2) absAccessibility.h;
        ClipData clipData = new ClipData(inputContentInfo.a(), new ClipData.Item(inputContentInfo.c()));
        e0.e_2 contentInfoCompat;
        if (i >= 31) {
            contentInfoCompat = new e0.d_2(clipData, 2);
        } else {
            e0.f_2 contentInfoBuilderCompat = new e0.f_2();
            contentInfoBuilderCompat.b = clipData;
            contentInfoBuilderCompat.c = 2;
            contentInfoCompat = contentInfoBuilderCompat;
        }
        contentInfoCompat.d(inputContentInfo.e());
        contentInfoCompat.setExtras(bundle);
        return r0_2.h(inputConnectionTarget, contentInfoCompat.build()) == null;
    }
}
