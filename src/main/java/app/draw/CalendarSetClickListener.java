/*
 * Dialog button handler that pushes the calendar fixed at construction into the spinner; the
 * clicked button index is ignored, so any button wired to it does the same.
 */
package app.draw;

import android.content.DialogInterface;

import au.com.telvito.presentation.widgets.DateTimeSpinner;

import java.util.Calendar;

/**
* Sets the given {@link Calendar} on the {@link DateTimeSpinner}
* 
*/
public final class CalendarSetClickListener implements DialogInterface.OnClickListener {
    /**
     * Held by reference, so changes made to this calendar object before the click are what the
     * spinner receives.
     */
    public final Calendar calendar;
    public final DateTimeSpinner spinner;

    public CalendarSetClickListener(DateTimeSpinner spinner, Calendar calendar) {
        this.spinner = spinner;
        this.calendar = calendar;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        spinner.setCalendar(calendar, true);
    }
}
