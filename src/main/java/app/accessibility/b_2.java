/*
 * Adapts a ResultCallbackDispatcher into a touch-exploration listener whose identity is the
 * delegate, so two wrappers around the same delegate compare and hash equal. Each state change
 * updates the accessibility importance of a view reached through the dispatcher's target.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import app.tunnel.ui.ResultCallbackDispatcher;

import java.util.WeakHashMap;

public final class b_2 implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final ResultCallbackDispatcher a;

    public b_2(ResultCallbackDispatcher delegate) {
        this.a = delegate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof b_2)) {
            return false;
        }
        return this.a.equals(((b_2) obj).a);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean enabled) {
        l2.k_2 binding2 = (l2.k_2) this.a.target;
        TextView textView = binding2.h;
        // Acts only when that text view takes no input (input type 0, TYPE_NULL); importance is
        // then 2 (IMPORTANT_FOR_ACCESSIBILITY_NO) while touch exploration is on and 1
        // (IMPORTANT_FOR_ACCESSIBILITY_YES) when it is off.
        if (textView != null && textView.getInputType() == 0) {
            View view = binding2.d;
            int importance = 1;
            if (enabled) {
                importance = 2;
            }
            WeakHashMap weakHashMap = e0.r0_2.a;
            view.setImportantForAccessibility(importance);
        }
    }
}
