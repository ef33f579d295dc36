/*
 * Takes a chosen time in epoch milliseconds, stores it in the shared holder and writes it into the
 * text view through the config_expires_format string. Both kinds run the same code.
 */
package app.tunnel.ui;

import android.widget.TextView;

import com.braroro.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ExpiryDateFormatter implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;
    public final androidx.fragment.app.Fragment owner;
    public final TextView textView;

    public ExpiryDateFormatter(kotlin.jvm.internal.Ref.ObjectRef holder, TextView textView, androidx.fragment.app.Fragment owner, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.textView = textView;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object value) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Object[] formatArgs = new Object[1];
                // The value must be a non-null Long; unboxing null on the next line throws
                // NullPointerException before the holder is touched.
                Long l = (Long) value;
                long longValue = l;
                // The holder keeps the boxed millisecond value rather than the formatted text, so
                // anything reading it later gets the exact time.
                this.holder.element = l;
                // Locale.US keeps the month abbreviation in English whatever the device language,
                // while the time zone is the device default. The pattern gives a two-digit day, a
                // short month name, a four-digit year and a 24-hour time.
                formatArgs[0] = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(new Date(longValue));
                this.textView.setText(this.owner.getString(R.string.config_expires_format, formatArgs));
                return unit;
            default:
                Object[] formatArgs2 = new Object[1];
                Long l2 = (Long) value;
                long longValue2 = l2;
                this.holder.element = l2;
                formatArgs2[0] = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(new Date(longValue2));
                this.textView.setText(this.owner.getString(R.string.config_expires_format, formatArgs2));
                return unit;
        }
    }
}
