/*
 * Last step of the date-then-time pick. Sets the hour and minute on the shared Calendar, reports a
 * time not later than now through errorCallback, and otherwise passes epoch milliseconds to
 * resultCallback.
 */
package app.pickers;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final Calendar calendar;
    public final Function0 errorCallback;
    public final Function1 resultCallback;

    public TimeSetListener(
            Calendar calendar,
            Function0 errorCallback,
            Function1 resultCallback
    ) {
        this.calendar = calendar;
        this.errorCallback = errorCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds keep the Calendar's earlier values. Because the test is <=, a
        // time equal to now counts as an error.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            errorCallback.invoke();
        else
            resultCallback.invoke(calendar.getTimeInMillis());
    }
}
