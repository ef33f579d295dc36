/*
 * Wraps Context calls for registering broadcast receivers and starting foreground services. When
 * bit 4 of the flags is set and no permission is given, the receiver is registered under a
 * permission named after the package. If the permission check does not return 0, registration
 * fails with a RuntimeException. In every other case the call passes through, forwarding only bit
 * 1 of the flags.
 */
package app.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.diagnostics.AppUtilsKt;

import app.tunnel.TunnelHelpers;

public abstract class ReceiverCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int exported) {
        // Flag 4 without a permission: protect the receiver with the app's own not-exported permission.
        if ((exported & 4) != 0 && permission == null) {
            String notExportedPermission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // A result of 0 counts as granted; any other value stops registration with an
            // exception that names the permission the manifest must declare.
            int logo = TunnelHelpers.checkOpPermission(context, notExportedPermission);
            if (logo == 0) {
                return context.registerReceiver(receiver, filter, notExportedPermission, handler);
            }
            throw new RuntimeException(AppUtilsKt.concatThree("Permission ", notExportedPermission, " is required by your application to receive broadcasts, please add it to your manifest"));
        }
        // Masking with 1 drops bit 4 and all higher bits; for example, exported = 5 with a
        // non-null permission forwards flags 1.
        return context.registerReceiver(receiver, filter, permission, handler, exported & 1);

    }

    public static ComponentName startForegroundServiceCompat(Context context, Intent intent) {
        return context.startForegroundService(intent);

    }
}
