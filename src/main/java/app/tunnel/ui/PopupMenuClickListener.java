/*
 * Opens a popup menu, anchored to a button, that lists every profile of a load-balance screen by
 * name. The choice is handed to a ConfigMenuItemClickListener. The two branches build the same
 * menu and differ only in the kind code, 0 or 1, passed on to the item listener together with all
 * of this listener's fields unchanged. The three ObjectRef holders are passed by reference, so
 * anything the item listener stores in them is seen by all other holders of the same refs.
 */
package app.tunnel.ui;

import android.view.View;
import android.widget.PopupMenu;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.data.model.TunnelConfig;

import java.util.Iterator;

public final class PopupMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final LoadBalanceFragment fragment;
    public final MaterialButton button;
    public final kotlin.jvm.internal.Ref.ObjectRef strategyRef;
    public final String prefix;
    public final kotlin.jvm.internal.Ref.ObjectRef nameRef;
    public final TextInputEditText input;
    public final kotlin.jvm.internal.Ref.ObjectRef valueRef;

    public PopupMenuClickListener(int kind, MaterialButton button, TextInputEditText input, LoadBalanceFragment fragment, String prefix, kotlin.jvm.internal.Ref.ObjectRef strategyRef, kotlin.jvm.internal.Ref.ObjectRef nameRef, kotlin.jvm.internal.Ref.ObjectRef valueRef) {
        this.kind = kind;
        this.fragment = fragment;
        this.button = button;
        this.strategyRef = strategyRef;
        this.prefix = prefix;
        this.nameRef = nameRef;
        this.input = input;
        this.valueRef = valueRef;
    }

    @Override
    public final void onClick(View view) {
        // Shows the configs as a popup menu; the chosen item id is its list index
        switch (this.kind) {
            // Kind 0 builds the menu whose item listener gets code 0.
            case 0: {
                LoadBalanceFragment fragment;
                MaterialButton button;
                PopupMenu menu = new PopupMenu((fragment = this.fragment).requireContext(), button = this.button);
                Iterator iterator = fragment.profiles.iterator();
                // Item id and order both equal the profile's position; for example, the third
                // profile gets id 2. This mapping holds only while fragment.profiles is not
                // changed while the menu is open.
                int index = 0;
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    int next = index + 1;
                    // index turns negative only on int overflow, and the helper throws rather than
                    // add an item with a negative id.
                    if (index < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    TunnelConfig config = (TunnelConfig) o;
                    menu.getMenu().add(0, index, index, config.getName());
                    index = next;
                }
                menu.setOnMenuItemClickListener(new ConfigMenuItemClickListener(0, button, input, fragment, prefix, strategyRef, nameRef, valueRef));
                menu.show();
                return;
            }
            // Every kind other than 0 lands here and builds the same menu, but its item listener
            // gets code 1.
            default: {
                LoadBalanceFragment fragment;
                MaterialButton button;
                PopupMenu menu = new PopupMenu((fragment = this.fragment).requireContext(), button = this.button);
                Iterator iterator = fragment.profiles.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    int next = index + 1;
                    if (index < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    TunnelConfig config = (TunnelConfig) o;
                    menu.getMenu().add(0, index, index, config.getName());
                    index = next;
                }
                menu.setOnMenuItemClickListener(new ConfigMenuItemClickListener(1, button, input, fragment, prefix, strategyRef, nameRef, valueRef));
                menu.show();
                return;
            }
        }
    }
}
