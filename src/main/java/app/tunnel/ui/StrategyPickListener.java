/*
 * Builds a popup anchored on the button, with one item per LoadBalanceStrategy. The chosen item is
 * handed to LoadBalanceMenuItemClickListener, which receives the same label, button, fragment and
 * shared strategy holder.
 */
package app.tunnel.ui;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braroro.app.data.model.LoadBalanceStrategy;
import com.google.android.material.button.MaterialButton;

/** The strategy popup of the group dialog (kind 0 of DialogClickListener before). */
public final class StrategyPickListener implements View.OnClickListener {
    public final LoadBalanceFragment fragment;
    public final MaterialButton button;
    public final kotlin.jvm.internal.Ref.ObjectRef strategyRef;
    public final TextView label;

    public StrategyPickListener(LoadBalanceFragment fragment, MaterialButton button, kotlin.jvm.internal.Ref.ObjectRef strategyRef, TextView label) {
        this.fragment = fragment;
        this.button = button;
        this.strategyRef = strategyRef;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        LoadBalanceFragment fragment = this.fragment;
        MaterialButton button = this.button;
        kotlin.jvm.internal.Ref.ObjectRef strategyRef = this.strategyRef;
        TextView label = this.label;
        // The popup is anchored on the button, so it opens next to it.
        PopupMenu menu = new PopupMenu(fragment.requireContext(), button);
        kotlin.enums.EnumEntries entries = LoadBalanceStrategy.getEntries();
        java.util.Iterator iterator = entries.iterator();
        int position = 0;
        while (iterator.hasNext()) {
            Object o = iterator.next();
            int nextIndex = position + 1;
            // Position goes negative only after Int overflow; throwIndexOverflow throws, so the
            // throw null after it is never reached.
            if (position < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            LoadBalanceStrategy strategy = (LoadBalanceStrategy) o;
            // An item's id and its order both equal the entry's index. The third strategy
            // therefore gets id 2, which lets the click listener map an id back to getEntries()
            // order.
            menu.getMenu().add(0, position, position, LoadBalanceFragment.strategyLabel(strategy));
            position = nextIndex;
        }
        // strategyRef is a mutable holder shared with the code that built this listener, so a
        // choice written into it is visible there too.
        menu.setOnMenuItemClickListener(new LoadBalanceMenuItemClickListener(label, button, fragment, strategyRef));
        menu.show();
    }
}
