package app.diagnostics2;

// ItemSelectedListener's default role set aside, kept as it was: appcompat's ListPopupWindow
// drop-down selection listener, merged in by the shrinker. It reads ListPopupWindow's
// package-private mDropDownList (n.h2_2.i, a DropDownListView), which no public API exposes; the
// real appcompat holds this listener. No app code builds this role. This file stays out of the
// build.

import n.h2_2;
import n.v1_2;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectedListenerAside {
    public Object target;

    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // -1 is AdapterView.INVALID_POSITION; the drop-down list is then left untouched,
                // and a null list is skipped.
                if (position != -1) {
                    v1_2 dropDownList = ((h2_2) this.target).i;
                    if (dropDownList != null) {
                        dropDownList.setListSelectionHidden(false);
                    }
                }
    }
}
