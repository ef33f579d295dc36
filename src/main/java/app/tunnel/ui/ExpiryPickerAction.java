package app.tunnel.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * Opens the expiry picker, starting from the current value.
 */
public final class ExpiryPickerAction implements x3.a_2 {
    public final Context context;
    public final y3.s_2 holder;
    public final LoadBalanceFragment owner;
    public final TextView textView;

    public ExpiryPickerAction(Context context, y3.s_2 holder, LoadBalanceFragment owner, TextView textView) {
        this.context = context;
        this.holder = holder;
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final Object a() {
        // The value may be null when no expiry is set. The formatter writes the picked value back
        // into this same holder.
        Long l = (Long) this.holder.b;
        ExpiryCallback expiryCallback = new ExpiryCallback(this.owner, 0);
        y3.s_2 mutableRef = this.holder;
        v4.a_2.R0(this.context, l, expiryCallback, new ExpiryDateFormatter(mutableRef, this.textView, this.owner, 0));
        return k3.u_2.a;
    }
}
