/*
 * Static pass-throughs to recent AccessibilityNodeInfo methods and the ACTION_SCROLL_IN_DIRECTION
 * constant, each a single call with no checks of its own. Callers must gate on the running SDK
 * first, as AccessibilityActionCompat does with sdkInt >= 34 before f_2.a(), because older
 * platforms lack these members. The two duration helpers convert between milliseconds and
 * java.time.Duration.
 */
package app.accessibility;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

public abstract class f_2 {
    public static AccessibilityNodeInfo.AccessibilityAction a() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }

    public static void b(AccessibilityNodeInfo accessibilityNodeInfo, Rect rect) {
        accessibilityNodeInfo.getBoundsInWindow(rect);
    }

    public static CharSequence c(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getContainerTitle();
    }

    /**
     * toMillis truncates to whole milliseconds, so a 1.5 ms minimum reads back as 1.
     */
    public static long d(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getMinDurationBetweenContentChanges().toMillis();
    }

    public static boolean e(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.hasRequestInitialAccessibilityFocus();
    }

    public static boolean f(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isAccessibilityDataSensitive();
    }

    public static void g(AccessibilityNodeInfo accessibilityNodeInfo, boolean sensitive) {
        accessibilityNodeInfo.setAccessibilityDataSensitive(sensitive);
    }

    public static void h(AccessibilityNodeInfo accessibilityNodeInfo, Rect rect) {
        accessibilityNodeInfo.setBoundsInWindow(rect);
    }

    public static void i(AccessibilityNodeInfo accessibilityNodeInfo, CharSequence charSequence) {
        accessibilityNodeInfo.setContainerTitle(charSequence);
    }

    /**
     * Builds the Duration from milliseconds, so j(node, 250) followed by d(node) returns 250.
     */
    public static void j(AccessibilityNodeInfo accessibilityNodeInfo, long millis) {
        accessibilityNodeInfo.setMinDurationBetweenContentChanges(Duration.ofMillis(millis));
    }

    public static void k(AccessibilityNodeInfo accessibilityNodeInfo, View view, boolean enabled) {
        accessibilityNodeInfo.setQueryFromAppProcessEnabled(view, enabled);
    }

    public static void l(AccessibilityNodeInfo accessibilityNodeInfo, boolean requestFocus) {
        accessibilityNodeInfo.setRequestInitialAccessibilityFocus(requestFocus);
    }
}
