/*
 * First step of a date-then-time pick. When a date is chosen, the shared Calendar gets the year,
 * month and day, and a 24-hour TimePickerDialog is shown. That dialog's TimeSetListener finishes
 * the flow with the same Calendar and callbacks.
 */
package app.pickers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final Calendar calendar;
    public final Context context;
    public final Function0 errorCallback;
    public final Function1 resultCallback;

    public DateSetListener(
            Calendar calendar,
            Context context,
            Function0 errorCallback,
            Function1 resultCallback
    ) {
        this.calendar = calendar;
        this.context = context;
        this.errorCallback = errorCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        // DatePicker months are zero-based, as Calendar.MONTH is, so the value is stored
        // unchanged.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        TimePickerDialog.OnTimeSetListener timePicker =
                new TimeSetListener(calendar, errorCallback, resultCallback);
        // The time picker opens at the Calendar's current hour and minute; true selects the
        // 24-hour view.
        new TimePickerDialog(
                context,
                timePicker,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        ).show();
    }
}
