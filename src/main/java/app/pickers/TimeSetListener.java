package app.pickers;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

import x3.a_2;
import x3.l_2;

/**
 * Completes the shared calendar with a time and rejects any moment that is not in the future.
 */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final Calendar calendar;
    public final a_2 errorCallback;
    public final l_2 resultCallback;

    public TimeSetListener(
            Calendar calendar,
            a_2 errorCallback,
            l_2 resultCallback
    ) {
        this.calendar = calendar;
        this.errorCallback = errorCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds keep whatever the calendar held. A time equal to now counts as
        // past.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            errorCallback.a();
        else
            resultCallback.i(calendar.getTimeInMillis());
    }
}
