package app.diagnostics2;

import android.view.View;
import android.widget.AdapterView;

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
                // The other role, appcompat's ListPopupWindow drop-down listener (it reads the
                // popup's package-private list), is kept aside in ItemSelectedListenerAside.java;
                // the real appcompat holds it.
                break;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
