/*
 * Holds a platform CollectionItemInfo as an Object; a(...) builds one through obtain, e.g. a(2, 1,
 * 0, 3, true, false) describes a heading at row 2, column 0, spanning three columns, not selected.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class g_2 {
    public final Object a;

    public g_2(AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo) {
        this.a = collectionItemInfo;
    }

    public static g_2 a(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading, boolean selected) {
        return new g_2(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected));
    }
}
