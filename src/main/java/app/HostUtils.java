package app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

/**
 * Small helpers of the main activity.
 */
public final class HostUtils {
    private HostUtils() {
    }

    /** The view's current padding, kept so insets are added to it and never accumulate. */
    public static PaddingSnapshot snapshotPadding(View view) {
        return new PaddingSnapshot(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /** The config file an intent carries: its data, else EXTRA_STREAM, else the first clip item. */
    public static Uri sharedUri(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            return data;
        }
        Uri stream = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            return stream;
        }
        ClipData clip = intent.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).getUri();
        }
        return null;
    }
}
