/*
 * Applies a strategy picked from a popup. The item id indexes LoadBalanceStrategy's entries, the
 * result goes into strategyHolder, and bindStrategy redraws the text view and button from that
 * holder.
 */
package app.tunnel.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.data.model.LoadBalanceStrategy;

public final class LoadBalanceMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MaterialButton button;
    public final LoadBalanceFragment owner;
    public final kotlin.jvm.internal.Ref.ObjectRef strategyHolder;
    public final TextView textView;

    public LoadBalanceMenuItemClickListener(TextView textView, MaterialButton button, LoadBalanceFragment owner, kotlin.jvm.internal.Ref.ObjectRef strategyHolder) {
        this.strategyHolder = strategyHolder;
        this.button = button;
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        kotlin.enums.EnumEntries entries = LoadBalanceStrategy.getEntries();
        LoadBalanceStrategy loadBalanceStrategy = (LoadBalanceStrategy) kotlin.collections.CollectionsKt.getOrNull((java.util.List) entries, item.getItemId());
        kotlin.jvm.internal.Ref.ObjectRef mutableRef = this.strategyHolder;
        // An id outside the entries gives null, so the current strategy is kept. For example, with
        // three entries, id 3 leaves the holder unchanged while id 1 selects the second entry.
        if (loadBalanceStrategy == null) {
            loadBalanceStrategy = (LoadBalanceStrategy) mutableRef.element;
        }
        mutableRef.element = loadBalanceStrategy;
        // Called even when the strategy did not change, so the views are refreshed from the holder
        // on every pick.
        LoadBalanceFragment.bindStrategy(this.textView, this.button, this.owner, mutableRef);
        return true;
    }
}
