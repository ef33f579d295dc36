/*
 * A no-argument callback for an expiry label, with two actions picked by constructor. Mode 0 opens
 * a date-time picker started from the expiry held in expiryRef, handing ExpiryDateFormatter the
 * same cell and label. Mode 1 clears the cell and resets the label to the no-expiry hint.
 */
package app.ui.config;

import android.widget.TextView;

import app.tunnel.ui.ExpiryDateFormatter;
import com.braroro.app.R;

public final class ClearExpiryAction implements kotlin.jvm.functions.Function0 {
    public final ConfigFragment fragment;
    public final kotlin.jvm.internal.Ref.ObjectRef expiryRef;
    public final TextView label;
    public final int mode;

    public ClearExpiryAction(kotlin.jvm.internal.Ref.ObjectRef expiryRef, TextView label, ConfigFragment fragment) {
        this.mode = 1;
        this.expiryRef = expiryRef;
        this.label = label;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        ConfigFragment configFragment = this.fragment;
        TextView textView = this.label;
        kotlin.jvm.internal.Ref.ObjectRef ref = this.expiryRef;
        switch (mode) {
            case 0:
                // ref.element may be null here, for example after mode 1 has cleared it.
                v4.DateTimePickers.showDateTimePicker(configFragment.requireContext(), (Long) ref.element, new LoadBalanceDialogAction(configFragment, 1), new ExpiryDateFormatter(ref, textView, configFragment, 1));
                return unit;
            default:
                // A null expiry matches the no-expiry hint shown on the label.
                ref.element = null;
                textView.setText(configFragment.getString(R.string.config_no_expiry_hint));
                return unit;
        }
    }

    public ClearExpiryAction(ConfigFragment fragment, kotlin.jvm.internal.Ref.ObjectRef expiryRef, TextView label) {
        this.mode = 0;
        this.fragment = fragment;
        this.expiryRef = expiryRef;
        this.label = label;
    }
}
