package app.diagnostics2;

import android.view.View;
import android.widget.AdapterView;

import n.h2_2;
import n.v1_2;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public ItemSelectedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                LogPanel logPanel = (LogPanel) this.target;
                // Selecting an item resumes following the tail before the forced refresh.
                logPanel.followTail = true;
                logPanel.refreshLogs(true);
                break;
            default:
                // -1 is AdapterView.INVALID_POSITION; the drop-down list is then left untouched,
                // and a null list is skipped.
                if (position != -1) {
                    v1_2 dropDownList = ((h2_2) this.target).i;
                    if (dropDownList != null) {
                        dropDownList.setListSelectionHidden(false);
                    }
                }
                break;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
