/*
 * Clickable text span that, when clicked, performs action i on the unwrapped node with a Bundle
 * holding b under the ACCESSIBILITY_CLICKABLE_SPAN_ID key, so whoever handles that action receives
 * the span id.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class a_2 extends ClickableSpan {
    public final int b;
    public final AccessibilityNodeInfoCompat h;
    public final int i;

    public a_2(int spanId, AccessibilityNodeInfoCompat node, int action) {
        this.b = spanId;
        this.h = node;
        this.i = action;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.b);
        this.h.unwrap().performAction(this.i, bundle);
    }
}
