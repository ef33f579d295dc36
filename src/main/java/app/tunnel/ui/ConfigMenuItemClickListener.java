/*
 * Handles a pick from a popup that lists the owner's profiles. The menu item id is used as an
 * index into LoadBalanceFragment.profiles, the chosen config is stored in configHolder, the button
 * label is refreshed, and a suggested pair name is computed from configHolder and otherHolder.
 * previousHolder keeps the last suggestion, so the name field is rewritten only while it still
 * holds that suggestion. The two kinds are identical except for the order in which the two holders
 * are passed to pairName.
 */
package app.tunnel.ui;

import android.text.Editable;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.data.model.TunnelConfig;

import java.util.List;

public final class ConfigMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MaterialButton button;
    public final kotlin.jvm.internal.Ref.ObjectRef configHolder;
    public final TextInputEditText editField;
    public final String label;
    public final kotlin.jvm.internal.Ref.ObjectRef otherHolder;
    public final LoadBalanceFragment owner;
    public final kotlin.jvm.internal.Ref.ObjectRef previousHolder;
    public final int kind;

    public ConfigMenuItemClickListener(int kind, MaterialButton button, TextInputEditText editField, LoadBalanceFragment owner, String label, kotlin.jvm.internal.Ref.ObjectRef configHolder, kotlin.jvm.internal.Ref.ObjectRef previousHolder, kotlin.jvm.internal.Ref.ObjectRef otherHolder) {
        this.kind = kind;
        this.button = button;
        this.editField = editField;
        this.owner = owner;
        this.label = label;
        this.configHolder = configHolder;
        this.previousHolder = previousHolder;
        this.otherHolder = otherHolder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (this.kind) {
            case 0:
                List list = this.owner.profiles;
                // getOrNull yields null for an id outside the list, so a stray id clears the
                // selection instead of throwing, and formatLegLabel is then called with null.
                Object selected = kotlin.collections.CollectionsKt.getOrNull((java.util.List) list, item.getItemId());
                kotlin.jvm.internal.Ref.ObjectRef mutableRef = this.configHolder;
                mutableRef.element = selected;
                this.button.setText(LoadBalanceFragment.formatLegLabel(this.owner, this.label, (TunnelConfig) mutableRef.element));
                // This kind passes the edited holder first and otherHolder second; the other kind
                // reverses them.
                String pairName = LoadBalanceFragment.pairName(mutableRef, this.otherHolder);
                kotlin.jvm.internal.Ref.ObjectRef mutableRef2 = this.previousHolder;
                // On the first pick previousHolder is still null, so the name field is left alone
                // and only the suggestion is recorded.
                if (mutableRef2.element != null) {
                    TextInputEditText editText = this.editField;
                    Editable text = editText.getText();
                    String raw;
                    // Null text is turned into an empty string below, and trimming lets text such
                    // as "  X " match a previous suggestion X.
                    String trim = (text == null || (raw = text.toString()) == null) ? null : kotlin.text.StringsKt.trim((CharSequence) raw).toString();
                    // only replace the name while it still holds the previous suggestion
                    if ((trim != null ? trim : "").equals(mutableRef2.element) && pairName != null) {
                        editText.setText(pairName);
                    }
                }
                // Updated even when pairName is null; after a null suggestion, the next pick
                // therefore takes the first-pick path and leaves the field untouched.
                mutableRef2.element = pairName;
                return true;
            default:
                List list2 = this.owner.profiles;
                Object selected2 = kotlin.collections.CollectionsKt.getOrNull((java.util.List) list2, item.getItemId());
                kotlin.jvm.internal.Ref.ObjectRef mutableRef3 = this.configHolder;
                mutableRef3.element = selected2;
                this.button.setText(LoadBalanceFragment.formatLegLabel(this.owner, this.label, (TunnelConfig) mutableRef3.element));
                // The holders go in the reverse order to kind 0, so the edited holder is the
                // second argument.
                String pairName2 = LoadBalanceFragment.pairName(this.otherHolder, mutableRef3);
                kotlin.jvm.internal.Ref.ObjectRef mutableRef4 = this.previousHolder;
                if (mutableRef4.element != null) {
                    TextInputEditText editText2 = this.editField;
                    Editable text2 = editText2.getText();
                    String raw2;
                    String trim2 = (text2 == null || (raw2 = text2.toString()) == null) ? null : kotlin.text.StringsKt.trim((CharSequence) raw2).toString();
                    // For example, with previous suggestion P and the field holding P, the field
                    // gets the new name; if the user changed the field to Q, Q is kept.
                    if ((trim2 != null ? trim2 : "").equals(mutableRef4.element) && pairName2 != null) {
                        editText2.setText(pairName2);
                    }
                }
                mutableRef4.element = pairName2;
                return true;
        }
    }
}
