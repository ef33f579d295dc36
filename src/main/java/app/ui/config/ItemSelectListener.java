/*
 * Dropdown click listener that writes the enum entry at the clicked position into a shared
 * ObjectRef, so that code holding the same ref can read the choice afterwards.
 */
package app.ui.config;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;
    public final kotlin.enums.EnumEntries items;

    public ItemSelectListener(kotlin.jvm.internal.Ref.ObjectRef holder, kotlin.enums.EnumEntries items, int i) {
        this.kind = i;
        this.holder = holder;
        this.items = items;
    }

    // Stores the clicked entry in the holder.
    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // Both kinds do the same thing. The position indexes items directly, so the adapter's rows
        // must follow the order of the enum entries.
        switch (this.kind) {
            case 0:
                this.holder.element = this.items.get(i);
                return;
            default:
                this.holder.element = this.items.get(i);
                return;
        }
    }
}
