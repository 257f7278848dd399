package app.draw;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import au.com.telvito.presentation.widgets.DateTimeSpinner;

/**
* Resets the time picker and clears the {@link DateTimeSpinner}
* 
*/
public final class TimeSetClickListener implements DialogInterface.OnClickListener  {
    public final DateTimeSpinner spinner;

    public TimeSetClickListener(DateTimeSpinner value) {
        spinner = value;
    }

    /**
     * Only valid on a TimePickerDialog, or the cast fails. It sets the picker to 0:00 before
     * clearing the spinner.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ((TimePickerDialog) dialogInterface).updateTime(0, 0);
        spinner.clearValue();
    }
}
