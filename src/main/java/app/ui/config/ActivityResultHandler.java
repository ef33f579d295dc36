/*
 * Routes activity results back to a ConfigFragment. Kinds 0 and 1 take a picked document Uri and
 * start a UriActionCoroutine that gets the same kind number. Any other kind treats the result as a
 * Boolean permission grant: it either continues through onStoragePermissionGranted, or it drops
 * the pending backup and shows a toast.
 */
package app.ui.config;

import android.net.Uri;

import com.braroro.app.R;

public final class ActivityResultHandler implements androidx.activity.result.ActivityResultCallback {
    // 0 and 1 handle picked files, anything else the storage permission result.
    public final int kind;
    public final ConfigFragment owner;

    public ActivityResultHandler(ConfigFragment configFragment, int i) {
        this.kind = i;
        this.owner = configFragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                Uri uri = (Uri) obj;
                if (uri != null) {
                    // No coroutine starts for a null Uri. The coroutine runs in the view
                    // lifecycle's scope, so it is cancelled when that lifecycle ends.
                    kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this.owner.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new UriActionCoroutine(this.owner, uri, null, 0));
                    return;
                }
                return;
            case 1:
                Uri uri2 = (Uri) obj;
                if (uri2 != null) {
                    kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this.owner.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new UriActionCoroutine(this.owner, uri2, null, 1));
                    return;
                }
                return;
            default:
                Boolean granted = (Boolean) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(granted, "granted");
                if (granted) {
                    this.owner.onStoragePermissionGranted();
                    return;
                }
                // On denial the pending backup is cleared, and the user is told why by a toast.
                this.owner.clearPendingBackup();
                String denied = this.owner.getString(R.string.config_toast_storage_permission);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(denied, "getString(...)");
                this.owner.showToast(denied);
                return;
        }
    }
}
