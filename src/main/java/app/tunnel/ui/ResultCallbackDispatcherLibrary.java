/*
 * Wraps a received content item into a content-info object and passes it to the wrapped target,
 * reporting whether the target accepted it. commitContent reads the item held in the first
 * argument's h field and may add it to the extras. It then builds a ClipData and a builder chosen
 * by SDK level, and returns true only when the final call returns null.
 */
package app.tunnel.ui;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import app.ui.anim.r0_2;

/**
 * androidx.core's InputConnectionCompat content commit (an input connection handing rich content
 * to an AppCompatEditText), which the shrinker merged into ResultCallbackDispatcher. Nothing in the
 * app calls it; the real library holds it.
 */
final class ResultCallbackDispatcherLibrary {
    public final Object target;

    ResultCallbackDispatcherLibrary(Object target) {
        this.target = target;
    }

    public boolean commitContent(androidx.lifecycle.a0_2 absAccessibility, int inputStream2, Bundle inputStream) {
        Bundle bundle = inputStream;
        n.x_2 inputConnectionTarget = (n.x_2) this.target;
        int i = Build.VERSION.SDK_INT;
        // Only on SDK 25 and later, with bit 1 of the flags set, is d() called first; if it
        // throws, the method returns false without building anything.
        if (i >= 25 && (inputStream2 & 1) != 0) {
            try {
                ((j0.f_2) absAccessibility.h).d();
            } catch (Exception unused) {
                return false;
            }
            Parcelable linkUri = (Parcelable) ((j0.f_2) absAccessibility.h).b();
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
