package app.ui.config;

import android.net.Uri;

import com.braroro.app.R;

public final class ActivityResultHandler implements d.c_2 {
    // 0 and 1 handle picked files, anything else the storage permission result.
    public final int kind;
    public final ConfigFragment owner;

    public ActivityResultHandler(ConfigFragment configFragment, int i) {
        this.kind = i;
        this.owner = configFragment;
    }

    @Override
    public final void a(Object obj) {
        switch (this.kind) {
            case 0:
                Uri uri = (Uri) obj;
                // A cancelled pick delivers null and nothing happens.
                if (uri != null) {
                    // The file is handled in a coroutine, and the kind passed on matches this
                    // handler's kind.
                    j4.x_2.m(androidx.lifecycle.m0_2.e(this.owner.m()), null, null, new UriActionCoroutine(this.owner, uri, null, 0), 3);
                    return;
                }
                return;
            case 1:
                Uri uri2 = (Uri) obj;
                if (uri2 != null) {
                    j4.x_2.m(androidx.lifecycle.m0_2.e(this.owner.m()), null, null, new UriActionCoroutine(this.owner, uri2, null, 1), 3);
                    return;
                }
                return;
            default:
                Boolean granted = (Boolean) obj;
                y3.j.e(granted, "granted");
                // When permission is granted, the owner continues the storage work.
                if (granted) {
                    this.owner.onStoragePermissionGranted();
                    return;
                }
                // On denial the pending backup is dropped and the user is told why.
                this.owner.clearPendingBackup();
                String denied = this.owner.k(R.string.config_toast_storage_permission);
                y3.j.d(denied, "getString(...)");
                this.owner.showToast(denied);
                return;
        }
    }
}
