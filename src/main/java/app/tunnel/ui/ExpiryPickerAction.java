/*
 * Opens the date-time picker seeded with the current expiry from holder, which may be null. It
 * passes an ExpiryCallback of kind 0 and an ExpiryDateFormatter bound to the same holder and text
 * view. Because the formatter writes to the holder that is read here, any value it records becomes
 * the starting point the next time this runs.
 */
package app.tunnel.ui;

import android.content.Context;
import android.widget.TextView;

public final class ExpiryPickerAction implements kotlin.jvm.functions.Function0 {
    public final Context context;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;
    public final LoadBalanceFragment owner;
    public final TextView textView;

    public ExpiryPickerAction(Context context, kotlin.jvm.internal.Ref.ObjectRef holder, LoadBalanceFragment owner, TextView textView) {
        this.context = context;
        this.holder = holder;
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final Object invoke() {
        Long l = (Long) this.holder.element;
        ExpiryCallback expiryCallback = new ExpiryCallback(this.owner, 0);
        kotlin.jvm.internal.Ref.ObjectRef mutableRef = this.holder;
        v4.DateTimePickers.showDateTimePicker(this.context, l, expiryCallback, new ExpiryDateFormatter(mutableRef, this.textView, this.owner, 0));
        return kotlin.Unit.INSTANCE;
    }
}
