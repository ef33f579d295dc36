/*
 * Wraps a platform AccessibilityNodeInfo.AccessibilityAction with an int id, an optional
 * ResultCallbackDispatcher and an optional arguments class, and builds a table of such wrappers
 * when the class loads. Every constructor ends in the five-argument one, which keeps a given
 * action or else creates one from the id and label, so a is never null here. Equality and hashing
 * use only the wrapped action; toString names the id and may fall back to the action's label.
 */
package app.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import app.tunnel.ui.ResultCallbackDispatcher;

public final class AccessibilityActionCompat {
    /**
     * Built from a bare id with no label; the ints passed in this block are distinct single bits,
     * from 1 (1<<0) to 2097152 (1<<21), and each becomes the framework action's id.
     */
    public static final AccessibilityActionCompat e = new AccessibilityActionCompat(1);
    public static final AccessibilityActionCompat f = new AccessibilityActionCompat(2);
    public static final AccessibilityActionCompat g;
    public static final AccessibilityActionCompat h;
    public static final AccessibilityActionCompat i;
    public static final AccessibilityActionCompat j;
    public static final AccessibilityActionCompat k;
    public static final AccessibilityActionCompat l;
    /**
     * Id as given to the constructor; toString names the action from this value, while a() asks
     * the wrapped action, whose id need not match when an action was supplied.
     */
    public final int b;
    public final ResultCallbackDispatcher d;
    /**
     * Declared as Object but always an AccessibilityNodeInfo.AccessibilityAction from these
     * constructors, which a() and toString cast to directly.
     */
    public final Object a;
    public final Class c;

    static {
        new AccessibilityActionCompat(4);
        new AccessibilityActionCompat(8);
        g = new AccessibilityActionCompat(16);
        new AccessibilityActionCompat(32);
        new AccessibilityActionCompat(64);
        new AccessibilityActionCompat(128);
        new AccessibilityActionCompat(256, i.class);
        new AccessibilityActionCompat(512, i.class);
        new AccessibilityActionCompat(1024, j.class);
        new AccessibilityActionCompat(2048, j.class);
        h = new AccessibilityActionCompat(4096);
        i = new AccessibilityActionCompat(8192);
        new AccessibilityActionCompat(16384);
        new AccessibilityActionCompat(32768);
        new AccessibilityActionCompat(65536);
        new AccessibilityActionCompat(131072, n_2.class);
        new AccessibilityActionCompat(262144);
        new AccessibilityActionCompat(524288);
        j = new AccessibilityActionCompat(1048576);
        new AccessibilityActionCompat(2097152, o_2.class);
        int sdkInt = Build.VERSION.SDK_INT;
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, null, null, l_2.class);
        k = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null, null, null);
        l = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null, null, null);
        // Fallback for the scroll-in-direction entry: below SDK 34 this null is passed, and the
        // constructor creates that action from its resource id.
        AccessibilityNodeInfo.AccessibilityAction accessibilityAction = null;
        // Below SDK 29 the ternary yields null, so on SDK 28, for example, the constructor builds
        // new AccessibilityAction(android.R.id.accessibilityActionPageUp, null) rather than
        // touching the platform constant; the later version gates work the same way.
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, null, null, m_2.class);
        new AccessibilityActionCompat(sdkInt >= 26 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW : null, android.R.id.accessibilityActionMoveWindow, null, null, k_2.class);
        new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null, null, null);
        new AccessibilityActionCompat(sdkInt >= 34 ? f_2.a() : accessibilityAction, android.R.id.accessibilityActionScrollInDirection, null, null, null);
    }

    public AccessibilityActionCompat(int id) {
        this(null, id, null, null, null);
    }

    /**
     * Reads the id from the wrapped action; for an instance built from an int with no action it
     * equals b, so 4096 gives 4096.
     */
    public final int a() {
        return ((AccessibilityNodeInfo.AccessibilityAction) this.a).getId();
    }

    /**
     * Wrappers are equal exactly when their wrapped actions are equal, so id, dispatcher and
     * arguments class are ignored; instances from these constructors never reach the null branch.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AccessibilityActionCompat)) {
            return false;
        }
        Object other = ((AccessibilityActionCompat) obj).a;
        Object own = this.a;
        if (own == null) {
            if (other != null) {
                return false;
            }
        } else if (!own.equals(other)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes only the wrapped action, which keeps it consistent with equals.
     */
    @Override
    public final int hashCode() {
        Object obj = this.a;
        if (obj != null) {
            return obj.hashCode();
        }
        return 0;
    }

    /**
     * If the name lookup yields "ACTION_UNKNOWN" and the action has a label, the label is shown
     * instead: an id built with label "Open" prints "AccessibilityActionCompat: Open", and with no
     * label the unknown name stays.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        String name = h_2.b(this.b);
        if (name.equals("ACTION_UNKNOWN")) {
            Object obj = this.a;
            if (((AccessibilityNodeInfo.AccessibilityAction) obj).getLabel() != null) {
                name = ((AccessibilityNodeInfo.AccessibilityAction) obj).getLabel().toString();
            }
        }
        return sb.append(name).toString();
    }

    public AccessibilityActionCompat(int id, Class argumentsClass) {
        this(null, id, null, null, argumentsClass);
    }

    /**
     * A non-null action wins and the label is ignored; only a null action leads to a new framework
     * action built from id and label.
     */
    public AccessibilityActionCompat(Object action, int id, String label, ResultCallbackDispatcher command, Class argumentsClass) {
        this.b = id;
        this.d = command;
        if (action == null) {
            this.a = new AccessibilityNodeInfo.AccessibilityAction(id, label);
        } else {
            this.a = action;
        }
        this.c = argumentsClass;
    }
}
